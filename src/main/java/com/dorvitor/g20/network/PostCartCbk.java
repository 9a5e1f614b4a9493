/*
 * Handles the "post_basket" answer. The returned idorder is recorded on SessionManager.curOrder,
 * and each "pay" entry is mapped to a PayingMethod whose image is requested under a cache key.
 * When every entry has been read, the list is published to SessionManager.paymentMethodsList,
 * OrderSummaryActivity is opened and the current activity is finished. onError shows popups that
 * lead back to HomeActivity for an invalid cart or an exceeded maximum amount; for other statuses
 * it returns false.
 */
package com.dorvitor.g20.network;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.HttpRequestCallback;
import com.dorvitor.android.http.ImageDownloader;
import com.dorvitor.android.platform.Errno;
import com.dorvitor.android.platform.RequestCallback;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.activities.order.OrderSummaryActivity;
import com.dorvitor.g20.data.Order;
import com.dorvitor.g20.data.PayingMethod;
import com.dorvitor.g20.tools.SessionManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostCartCbk extends RequestCallback {

	/**
	 * Built new on each successful answer and handed to the session only after the loop completes.
	 */
	ArrayList<PayingMethod> paymentMethods;

	public PostCartCbk(Activity ctx) {
		super(ctx);
	}

	@Override
	protected void onSuccess(AnswerObject<JSONObject> answer) {

		if (mCtx instanceof ProgressBarManager) {
			((ProgressBarManager) mCtx).stopProgressBar();
		}

		ALog.d(this, "RECEIVED: " + answer.mData.toString());

		/* READ JSON DATA */
		ObjectMapper mapper = Order.getJsonManager();

		/* create PayingMethod ArrayList */
		try {
			JSONArray pay = answer.mData.getJSONArray("pay");
			paymentMethods = new ArrayList<PayingMethod>();

			// The order id is stored before the payment entries are read, so a failure in a later
			// entry leaves the id set but publishes no list and opens no summary.
			SessionManager.curOrder.setIdorder(answer.mData.getInt("idorder"));

			for (int i = 0; i < pay.length(); i++) {
				ALog.d(this, "add payment method");
				String jsonInString = pay.getJSONObject(i).toString();
				ALog.d(this, "get JSON");
				PayingMethod p = mapper.readValue(jsonInString,
						PayingMethod.class);

				ALog.d(this, "read value");
				// GET PAYMENT IMAGES TO CACHE
				String cacheId = "payment_" + p.getId();
				ALog.d(this, "download image");
				// The image callback only logs on success and returns false on error.
				ImageDownloader.getImage(mCtx, p.getImg(), cacheId, false,
						new HttpRequestCallback<Bitmap>(mCtx) {

							@Override
							protected void onSuccess(AnswerObject<Bitmap> answer) {
								ALog.d(this, "download image call back success");

							}

							@Override
							protected boolean onError(AnswerObject<Bitmap> answer) {
								return false;
							}
						});
				ALog.d(this, "download image finished");
				paymentMethods.add(p);

			}
			ALog.d(this, "setting payment method list");
			SessionManager.paymentMethodsList = null;
			// The session list is replaced only once every entry has been mapped.
			SessionManager.paymentMethodsList = paymentMethods;
			ALog.d(this, "call order summary activity");
			OrderSummaryActivity.callMe(mCtx);
			// finish removes this activity, so navigating back from the summary skips it.
			mCtx.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected boolean onError(AnswerObject<JSONObject> answer) {
		// processed starts as true and is reset to false only in the final else for unrecognized
		// statuses.
		boolean processed = true;
		if (answer.mStatus == Errno.ERR_POSTBASKET_INVALID_CART){
			Popup.popError(mCtx, mCtx.getString(R.string.invalid_cart),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(mCtx, HomeActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							mCtx.startActivity(i);
						}
					});

		}
		else if (answer.mStatus == Errno.ERR_POSTBASKET_MAX_AMOUNT){
		Popup.popError(mCtx, mCtx.getString(R.string.cart_max_amount_exceeded), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(mCtx, HomeActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mCtx.startActivity(i);
				}
			});
		}
		else
			processed = false;
		return processed;
	}
}
