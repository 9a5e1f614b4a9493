package com.dorvitor.android.platform;

import android.app.Activity;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.HttpRequestCallback;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.platform.android.R;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class is inherited to create all callback related to each
 * special HTTP request
 * 
 * Its purposes is to do general actions such as error processing or
 * hiding progress bars, popups, or doing general side-effects
 *
 */
public abstract class RequestCallback extends HttpRequestCallback<JSONObject> {

	protected ALog log = new ALog(this);
	
	public RequestCallback(Activity ctx) {
		super(ctx);
	}
	
	@Override
	public void onAnswer(AnswerObject<JSONObject> answer) {
		int status = answer.mStatus;
		
		// Status 0 is success; negative values and HTTP statuses all take the error path.
		if (status == Errno.OK)
			onSuccess(answer);
		else {
			// we hide the progressbar right now
			if (mCtx instanceof ProgressBarManager)
				((ProgressBarManager)mCtx).stopProgressBar();
			
			// onError returns true when the subclass has handled the status; otherwise the generic
			// popup is shown.
			if (!onError(answer))
				processGeneralError(status, answer.mData);
		}		
	}
	
	/*
	 * here we process the error code
	 */
	protected void processGeneralError(int status, JSONObject data) {
		String msg = null;
		
		log.d("message received is : " + data);
		// 30000 carries the server's own message in errstr; if it is missing, msg stays null and
		// nothing is shown.
		if (status == Errno.ERR_GENERIC) {
			try {
				msg = data.getString("errstr");
			} catch (JSONException e) {}
		}
		else if (status == Errno.ERR_BAD_PARAMETER)
			msg = mCtx.getString(R.string.err_bad_params);
		
		else if (status == Errno.ERR_BAD_LANG)
			msg = mCtx.getString(R.string.err_bad_lang);
		
		else if (status == Errno.ERR_BAD_APP_VERSION)
			msg = mCtx.getString(R.string.err_bad_app_version);
		
		else if (status == Errno.ERR_SESSION_EXPIRED)
			msg = mCtx.getString(R.string.err_session_expired);
		
		else if (status == Errno.ERR_CORRUPTED_DATA)
			msg = mCtx.getString(R.string.err_corrupted_data);
		
		else if (status == HttpStatus.SC_GATEWAY_TIMEOUT || status == HttpStatus.SC_BAD_GATEWAY)
			msg = mCtx.getString(R.string.err_timeout);
		
		else if (status == Errno.ERR_NO_CONNECTIVITY)
			msg = mCtx.getString(R.string.err_no_connectivity);
		
		else
			msg = String.format(mCtx.getString(R.string.err_server), status);

		// msg is null only for a 30000 answer without errstr.
		if (msg != null)
			Popup.popError(mCtx, msg, null);
	}

}
