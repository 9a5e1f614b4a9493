/*
 * Handles the answer to the second payment step. On success it makes the current order the
 * session's waiting order and writes that order as JSON to the pending order file, so a later
 * start can restore it. It then resets the current order, stops the progress bar and opens the
 * order-finished screen. On error with any status other than OK, it shows a payment error, sends
 * the user home over a cleared stack once they confirm, and returns true to skip the default
 * handling.
 */
package com.dorvitor.g20.network;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.platform.Errno;
import com.dorvitor.android.platform.RequestCallback;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.tools.Tools;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.activities.order.OrderFinishedActivity;
import com.dorvitor.g20.data.Order;
import com.dorvitor.g20.tools.SessionManager;

import java.io.IOException;

import org.json.JSONObject;

/**
 * STEP2 to PAY: redirect user for validated payment
 * 
 */
public class DoPayCbkStep2 extends RequestCallback {
	protected String mUrl;
		
	public DoPayCbkStep2(Activity ctx) {
		super(ctx);
	}
	
	@Override
	protected void onSuccess(AnswerObject<JSONObject> answer) {
		ALog.d(this, "mData is " + answer.mData.toString());
		
		// Taken before resetCurOrder below, so the waiting order captures the order that was just
		// paid.
		SessionManager.waitingOrder = SessionManager.curOrder;
		// kept for an offline start, which restores it in HomeActivity
		try {
			Tools.writeToFile(mCtx, mCtx.getPackageName(), Order.PENDING_ORDER_FILE,
					Order.getJsonManager().writeValueAsString(SessionManager.waitingOrder));
		} catch (IOException e) {
			e.printStackTrace();
		}
		SessionManager.resetCurOrder();
		
		((ProgressBarManager)mCtx).stopProgressBar();
		
		OrderFinishedActivity.callMe(mCtx, true);
	}

	@Override
	protected boolean onError(AnswerObject<JSONObject> answer) {
		if( mCtx instanceof ProgressBarManager) {
			((ProgressBarManager)mCtx).stopProgressBar();
        }
		
		boolean res = false;
		
		// An OK status returns false and so falls through to the default handling.
		if (answer.mStatus != Errno.OK) {
			Popup.popError(mCtx, mCtx.getString(R.string.err_payment), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Display home page on error
					Intent intent = new Intent(mCtx, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mCtx.startActivity(intent);
				}
			});
			
			// Do not consider default error handler
			res = true;
		}
		
		return res;
	}
}
