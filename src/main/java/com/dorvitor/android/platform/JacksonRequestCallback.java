/*
 * Routes an answer whose payload is a JacksonAnswer to the subclass handlers. An OK status goes to
 * onSuccess. Any other status first stops the activity's progress bar, then goes to onError, and
 * only when onError returns false is a popup built from the status code.
 */
package com.dorvitor.android.platform;

import android.app.Activity;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.HttpRequestCallback;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.platform.android.R;

import org.apache.http.HttpStatus;

/**
 * this callback class handles requests whose JSON answers are mapped to a POJO
 *
 */
public abstract class JacksonRequestCallback extends HttpRequestCallback<JacksonAnswer> {
	
	protected ALog log = new ALog(this);
	
	public JacksonRequestCallback(Activity ctx) {
		super(ctx);
	}
	
	@Override
	public void onAnswer(AnswerObject<JacksonAnswer> answer) {
		int status = answer.mStatus;
		
		if (status == Errno.OK)
			onSuccess(answer);
		else {
			// we hide the progressbar right now
			if (mCtx instanceof ProgressBarManager)
				((ProgressBarManager)mCtx).stopProgressBar();
			
			// onError returns true when the subclass has fully handled the status, which
			// suppresses the generic popup below.
			if (!onError(answer))
				processGeneralError(status, answer.mData);
		}		
	}
	
	/*
	 * here we process the error code
	 */
	protected void processGeneralError(int status, JacksonAnswer data) {
		String msg = null;
		
		// A generic error shows the server's own errstr text, and the other known codes map to
		// string resources; a status matching none, e.g. 500, is formatted into err_server.
		if (status == Errno.ERR_GENERIC)
			msg = data.errstr;
		
		else if (status == Errno.ERR_BAD_PARAMETER)
			msg = mCtx.getString(R.string.err_bad_params);
		
		else if (status == Errno.ERR_BAD_LANG)
			msg = mCtx.getString(R.string.err_bad_lang);
		
		else if (status == Errno.ERR_BAD_APP_VERSION)
			msg = mCtx.getString(R.string.err_bad_app_version);
		
		else if (status == Errno.ERR_CORRUPTED_DATA)
			msg = mCtx.getString(R.string.err_corrupted_data);
		
		else if (status == HttpStatus.SC_GATEWAY_TIMEOUT || status == HttpStatus.SC_BAD_GATEWAY)
			msg = mCtx.getString(R.string.err_timeout);
		
		else if (status == Errno.ERR_NO_CONNECTIVITY)
			msg = mCtx.getString(R.string.err_no_connectivity);
		
		else if (status == Errno.ERR_CORRUPTED_CACHE)
			msg = mCtx.getString(R.string.err_cache_corrupted);
		
		else
			msg = String.format(mCtx.getString(R.string.err_server), status);

		// msg stays null only when a generic error carries a null errstr, and then no popup
		// appears.
		if (msg != null)
			Popup.popError(mCtx, msg, null);
	}

}
