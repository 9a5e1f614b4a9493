/*
 * Handles the login answer. On success it stores the session id from the JSON payload with a
 * 60-minute expiry, then calls a subclass hook. On error it clears the auth token or shows a
 * mismatch popup for known login codes, and returns false for other codes so the base class shows
 * its generic message.
 */
package com.dorvitor.android.platform;

import android.app.Activity;
import android.content.Context;

import com.dorvitor.android.dbpreferences.DBSharedPreferences;
import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.tools.Tools;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.platform.android.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginCbk extends RequestCallback {

	/**
	 * When true, the login runs in the background: the progress bar is left alone and
	 * hasTypePwdOnce is not set.
	 */
	private boolean mIsSilent = false;
	
	public LoginCbk(Activity ctx, boolean silentLogin) {
		super(ctx);
		mIsSilent = silentLogin;
	}
	
	@Override
	protected void onSuccess(AnswerObject<JSONObject> answer) {
		if (mCtx instanceof ProgressBarManager && !mIsSilent)
			((ProgressBarManager)mCtx).stopProgressBar();
		
		ALog.d(this, "login success");
		if (!mIsSilent)
			SessionManager.hasTypePwdOnce = true;
		
		processLoginData(mCtx, answer.mData, this);
	}

	@Override
	protected boolean onError(AnswerObject<JSONObject> answer) {
		if (mCtx instanceof ProgressBarManager && !mIsSilent)
			((ProgressBarManager)mCtx).stopProgressBar();
		
		// Returning true keeps the base class from showing its generic error popup for these three
		// codes.
		switch (answer.mStatus) {
		case Errno.ERR_LOGIN_INVALID_TOKEN:
			ALog.d(this, "invalid token");
			Tools.clearAuthToken(mCtx);
			return true;
		case Errno.ERR_LOGIN_PWD_MISMATCH:
			Popup.popError(mCtx, mCtx.getString(R.string.err_login_mismatch), null);
			return true;
		case Errno.ERR_LOGIN_NOT_KEEP_ALIVE_USER:
			Tools.clearAuthToken(mCtx);
			return true;
		default:
			return false;
		}
	}
	
	/*
	 * stores the session id sent by the server and sets its expiration date
	 */ 
	public static void processLoginData(Context ctx, JSONObject data, LoginCbk loginCbk) {
		String authToken = Tools.getAuthToken(ctx);
		try {
			String sid = data.getString("sid");
			// The sid is persisted only while an auth token exists; otherwise the stored value is
			// cleared, though the in-memory session id below is still set.
			if (authToken != null)
				DBSharedPreferences.getInstance(ctx).putString("sid", sid);
			else 
				DBSharedPreferences.getInstance(ctx).putString("sid", null);
			SessionManager.sessionId = sid;
			
			Calendar cal = Calendar.getInstance();
			// The session counts as valid for 60 minutes from now, e.g. a login at 10:00 expires
			// at 11:00.
			cal.add(Calendar.MINUTE, 60);
			SessionManager.sessionIdExpirationDate = cal.getTime();
		} catch (JSONException e) {
			// we don't want to destroy session id
			e.printStackTrace();
		}
		
		// The hook runs even when the sid field was missing and the session was left unchanged.
		loginCbk.customProcessLoginData(ctx, data);
	}
	
	/**
	 * override this method if you want to do something more with the JSON data sent by the server
	 * @param ctx
	 * @param data
	 */
	protected void customProcessLoginData(Context ctx, JSONObject data) {
	}

}
