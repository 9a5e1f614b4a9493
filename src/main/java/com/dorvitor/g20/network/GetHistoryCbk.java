/*
 * Loads the user's order history into a HistoryAdapter. It clears the adapter, maps each element
 * of the answer's "history" array to an Order with Order's shared mapper, initializes each order
 * and adds it. It then notifies the adapter once at the end. SessionManager.waitingOrder is reset
 * on every successful answer. onError only stops the progress bar and reports the error as not
 * handled.
 */
package com.dorvitor.g20.network;

import android.app.Activity;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.platform.RequestCallback;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.g20.activities.account.HistoryAdapter;
import com.dorvitor.g20.data.Order;
import com.dorvitor.g20.tools.SessionManager;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetHistoryCbk extends RequestCallback
{
	/**
	 * Supplied by the screen that made the request. This callback only clears it, refills it and
	 * notifies it.
	 */
	private HistoryAdapter mAdapter;
	public GetHistoryCbk(Activity ctx, HistoryAdapter adapter)
	{
		super(ctx);
		mAdapter = adapter;
	}

	@Override
	protected void onSuccess(AnswerObject<JSONObject> answer)
	{
		JSONArray		historyVal;
		int				historyLen;
		ObjectMapper 	mapper;
		Order 			newOrder;
		JSONObject        object;
		
		try
		{
			// The progress bar stops before any parsing, so it also stops when reading "history"
			// throws.
			if (mCtx instanceof ProgressBarManager)
				((ProgressBarManager)mCtx).stopProgressBar();
			ALog.i(this, "call on history call back");
			ALog.i(this, "historic response is " + answer.mData.toString());
			// Get the historic object from the answer
			historyVal = answer.mData.getJSONArray("history");
			// Parse and load the historic into the adapter
			ALog.i(this, "History value is " + historyVal.toString());
			historyLen = historyVal.length();
			// Clearing first makes each answer replace the list instead of adding to it. An empty
			// "history" array leaves an empty list.
			mAdapter.clear();
			mapper = Order.getJsonManager();
			
			// The waiting order is cleared before the history is parsed, even when the array is
			// empty.
			SessionManager.waitingOrder = null;
			for(int i = 0; i < historyLen; i++)
			{
				object = historyVal.getJSONObject(i);
				ALog.d(this, "object history value" + object.toString());
				// Each element is turned back into a string so the Jackson mapper can read it.
				newOrder = mapper.readValue(object.toString(), Order.class);
				if (newOrder.getIsReady())
					ALog.d(this, "command is ready !!!");
				else
				{
					ALog.d(this, "command number is " + newOrder.getIdorder());
					ALog.d(this, "command is not ready !!!");
				}
				newOrder.initWith(true);
				mAdapter.addOrder(newOrder);
				if (newOrder.getIsReady())
					ALog.d(this, "command is ready !!!");
				else
				{
					ALog.d(this, "command number is " + newOrder.getIdorder());
					ALog.d(this, "command is not ready !!!");
				}
			}
			// One notification after the loop redraws the list once for all orders, not once per
			// order.
			mAdapter.notifyDataSetChanged();
		}
		catch (JsonParseException e)
		{

		}
		catch (JsonMappingException e)
		{

		}
		catch (IOException e)
		{

		}
		catch (JSONException e)
		{

		}
	}

	@Override
	protected boolean onError(AnswerObject<JSONObject> answer)
	{
		if (mCtx instanceof ProgressBarManager)
			((ProgressBarManager)mCtx).stopProgressBar();
		// False marks every error status as not handled by this callback.
		return false;
	}
}
