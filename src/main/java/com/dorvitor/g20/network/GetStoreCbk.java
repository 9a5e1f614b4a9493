/*
 * Handles the "get_store" answer. It always stops the progress bar, and when the callback was
 * built with type SEND_SMS it opens an SMS composer. The composer is addressed to the store's
 * notifyPhone, and its body text includes the order id. onError only stops the progress bar and
 * returns false.
 */
package com.dorvitor.g20.network;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.platform.RequestCallback;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.g20.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GetStoreCbk extends RequestCallback {
	
	/**
	 * SEND_SMS is the only type the switch recognizes; a callback built with any other type does
	 * nothing more on success.
	 */
	public static final int SEND_SMS = 0;
	int type = -1;
	int orderID = -1;
	
	public GetStoreCbk(Activity ctx,int t,int orderID) {
		super(ctx);
		type = t;
		this.orderID = orderID;
	}

	@Override
	protected void onSuccess(AnswerObject<JSONObject> answer) {

		if (mCtx instanceof ProgressBarManager) {
			((ProgressBarManager) mCtx).stopProgressBar();
		}
		
		try{
		JSONObject data = answer.mData;
		// If "store" or its "notifyPhone" is missing, a JSONException ends the method and no
		// intent is started.
		JSONObject store = answer.mData.getJSONObject("store");
		Intent intent = null;

                switch (type){
                    case SEND_SMS:
                        intent = new Intent(Intent.ACTION_SENDTO);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setType("vnd.android-dir/mms-sms");
                        intent.setData(Uri.parse("sms:" + store.getString("notifyPhone")));
                        // The order id fills the sms_text string resource; for example, order 42
                        // puts 42 in its format placeholder.
                        intent.putExtra("sms_body", mCtx.getString(R.string.sms_text, orderID));
                        mCtx.startActivity(intent);
                        break;
                }
        }catch(JSONException e){
        }
	}

	@Override
	protected boolean onError(AnswerObject<JSONObject> answer) {

		if (mCtx instanceof ProgressBarManager) {
			((ProgressBarManager) mCtx).stopProgressBar();
		}
		boolean processed = false;

		return processed;
	}
}
