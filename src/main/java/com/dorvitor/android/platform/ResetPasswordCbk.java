/*
 * Handles the reset-password answer by stopping the activity's progress bar and showing a
 * confirmation popup on success. On error, an unknown account gets its own popup. Every other
 * status returns false so RequestCallback shows its generic message.
 */
package com.dorvitor.android.platform;

import android.app.Activity;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.platform.android.R;

import org.json.JSONObject;

public class ResetPasswordCbk extends RequestCallback {

	public ResetPasswordCbk(Activity ctx) {
		super(ctx);
	}

	@Override
	protected void onSuccess(AnswerObject<JSONObject> answer) {
		if (mCtx instanceof ProgressBarManager)
			((ProgressBarManager)mCtx).stopProgressBar();
		
		Popup.popInfo(mCtx, mCtx.getString(R.string.reset_pwd_ok), null);
	}

	@Override
	protected boolean onError(AnswerObject<JSONObject> answer) {
		if (mCtx instanceof ProgressBarManager)
			((ProgressBarManager)mCtx).stopProgressBar();
		
		switch (answer.mStatus) {
		
		case Errno.ERR_UNKNOWN_ACCOUNT:
			Popup.popError(mCtx, mCtx.getString(R.string.err_login_unknown), null);
			return true;
			
		default:
			return false;
		}
	}

}
