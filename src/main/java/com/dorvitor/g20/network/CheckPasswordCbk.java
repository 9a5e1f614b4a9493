/*
 * Handles the password-check answer. On success it stops any progress bar. When this instance was
 * made for a promo request and an order is in progress, it also copies the order's store id into
 * the user's loyalty store id and closes the screen with a slide animation. On error it shows its
 * own popup only for a wrong password or an invalid session, returning true so the default
 * handling is skipped; any other status returns false.
 */
package com.dorvitor.g20.network;

import android.app.Activity;
import android.content.DialogInterface;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.platform.Errno;
import com.dorvitor.android.platform.RequestCallback;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.g20.R;
import com.dorvitor.g20.tools.SessionManager;

import org.json.JSONObject;

public class CheckPasswordCbk extends RequestCallback {
	/**
	 * When false, success only stops the progress bar.
	 */
	private boolean isPromo = false;
	public CheckPasswordCbk(Activity ctx, boolean isPromo) {
		super(ctx);
		this.isPromo = isPromo;
	}
	
	@Override
	protected void onSuccess(AnswerObject<JSONObject> answer) {
		if(mCtx instanceof ProgressBarManager) {
			((ProgressBarManager)mCtx).stopProgressBar();
        }
		
		// Promo has just been asked by user
		if( SessionManager.curOrder != null && isPromo) {
			SessionManager.curUser.loyalty_store_id = SessionManager.curOrder
					.getIdstore();
			mCtx.finish();
			// Called right after finish so this slide replaces the default closing animation.
			mCtx.overridePendingTransition(R.drawable.slide_enter_from_left, R.drawable.slide_exit_to_right);
		}
	}

	@Override
	protected boolean onError(AnswerObject<JSONObject> answer) {
		if(mCtx instanceof ProgressBarManager) {
			((ProgressBarManager)mCtx).stopProgressBar();
        }		
		
		boolean res = false;
		
		int status = answer.mStatus;
		String msgFAIL = null;
		// Each known status picks its message, and an unknown status leaves msgFAIL null so no
		// popup shows here.
		if(status == Errno.ERR_UPDATE_ACC_CHANGE_LOGIN_PASSWORD_ERROR) {
			msgFAIL = mCtx.getString(R.string.err_password_incorrect);
		} else if(status == Errno.ERR_UPDATE_ACC_CHANGE_LOGIN_INVALID_SID) {
			msgFAIL = mCtx.getString(R.string.err_sid);
		}
		
		if(msgFAIL != null) {
			// Do not consider default error handler
			Popup.popError(mCtx, msgFAIL, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			});
			res = true;
		}
		
		return res;
	}

}
