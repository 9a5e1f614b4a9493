/*
 * Handles the answer to the first payment step by storing the returned host in the session and
 * opening the payment web page at the returned URL. If either field is missing, it shows a
 * corrupted-data error and, once the user confirms, returns to the home screen over a cleared
 * stack. On error it only stops any progress bar and returns false, leaving the rest to the
 * default handling.
 */
package com.dorvitor.g20.network;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.platform.RequestCallback;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.activities.order.OrderPayBoxActivity;
import com.dorvitor.g20.tools.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STEP1 to PAY: redirect user for validated payment
 * 
 */
public class DoPayCbk extends RequestCallback {
	/**
	 * Holds the last URL that was opened for payment.
	 */
	protected String mUrl;
	
	public DoPayCbk(Activity ctx) {
		super(ctx);
	}
	
	@Override
	protected void onSuccess(AnswerObject<JSONObject> answer) {
		ALog.d(this, "mData is " + answer.mData.toString());
		
		try {
			// host is stored before url is read, so if url is missing the new host stays set in
			// the session.
			SessionManager.host = answer.mData.getString("host");
			
			this.mUrl = answer.mData.getString("url");
			
			// Call Webview on said URL
			OrderPayBoxActivity.callme(mCtx, mUrl);
		} catch (JSONException e) {
			Popup.popError(mCtx, mCtx.getString(R.string.err_corrupted_data), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(mCtx, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mCtx.startActivity(intent);
				}
			});
		}
	}
	
	@Override
	protected boolean onError(AnswerObject<JSONObject> answer) {
		if( mCtx instanceof ProgressBarManager) {
			((ProgressBarManager)mCtx).stopProgressBar();
        }
		
		return false;
	}
}
