/*
 * Passes a recalled order back to the OrderingActivity that asked for it. The answer's "order"
 * object is mapped with Order's shared mapper and handed to processReceivedOrder. A JSON or
 * mapping error is only printed, and the activity receives nothing. onError handles an invalid
 * session id and an unknown history id and returns false for every other status.
 */
package com.dorvitor.g20.network;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.platform.Errno;
import com.dorvitor.android.platform.RequestCallback;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.activities.order.OrderingActivity;
import com.dorvitor.g20.data.Order;
import com.dorvitor.g20.tools.SessionManager;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOrderCbk extends RequestCallback
{
	/**
	 * The order that was requested. On an unknown history id, only its store is used.
	 */
	private Order			mOrder;
	/**
	 * The same object as mCtx, kept with its concrete type so processReceivedOrder can be called
	 * without a cast.
	 */
	private OrderingActivity	mAct;

	public GetOrderCbk(OrderingActivity ctx, Order order)
	{
		super(ctx);
		mOrder = order;
		mAct = ctx;
	}

	@Override
	protected void onSuccess(AnswerObject<JSONObject> answer)
	{
		Order 			order;
		ObjectMapper	mapper;

		try
		{
			mapper = Order.getJsonManager();
			ALog.i(this, "order received for recall : " + answer.mData.getJSONObject("order").toString());
			order = mapper.readValue(answer.mData.getJSONObject("order").toString(), Order.class);
			mAct.processReceivedOrder(order);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (JsonParseException e)
		{
			e.printStackTrace();
		}
		catch (JsonMappingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected boolean onError(AnswerObject<JSONObject> answer)
	{
		boolean err = true;
		if (answer.mStatus == Errno.ERR_GETORDER_INVALID_SID)		// Unknown session id
		{
			// The rejected id is cleared before going home, so later requests read null instead of
			// it.
			SessionManager.sessionId = null;
			HomeActivity.callMe(mCtx);
		}
		else if (answer.mStatus == Errno.ERR_GETORDER_INVALID_HISTORY_ID)	// Unknown history id
		{
			// The current order is replaced with a new one for the same store as the requested
			// order.
			SessionManager.curOrder = new Order(mOrder.store);
			Popup.popError(mCtx, mCtx.getString(R.string.err_invalid_historyid), null);
		}
		else
		{
			err = false;
		}
		// True only for the two status codes handled above.
		return err;
	}
}
