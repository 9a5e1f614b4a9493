/*
 * Receives an AnswerObject and routes it: a status equal to Errno.OK goes to onSuccess, anything
 * else to onError, whose boolean result says whether the subclass handled the error itself.
 */
package com.dorvitor.android.http;

import android.app.Activity;

import com.dorvitor.android.platform.Errno;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.platform.android.R;

import org.apache.http.HttpStatus;

public abstract class HttpRequestCallback<T> {

	protected Activity mCtx;
	
	protected ProgressBarManager mProgress;

	public HttpRequestCallback(Activity activity) {
		mCtx = activity;
	}

	protected abstract void onSuccess(AnswerObject<T> answer);
	protected abstract boolean onError(AnswerObject<T> answer);

	protected void onAnswer(AnswerObject<T> answer) {
		if (answer.mStatus == Errno.OK) {
			onSuccess(answer);
		} else {
			// Default error popups, shown only when the subclass did not handle the error
			if (!onError(answer)) {
				// 502 and 504 both give the timeout message, and NetworkManager also reports a
				// request whose call() threw as 502. Any other unhandled status shows nothing.
				if (answer.mStatus == HttpStatus.SC_GATEWAY_TIMEOUT || answer.mStatus == HttpStatus.SC_BAD_GATEWAY) {
					Popup.popError(mCtx, mCtx.getString(R.string.err_timeout), null);
				} else if (answer.mStatus == Errno.ERR_NO_CONNECTIVITY) {
					Popup.popError(mCtx, mCtx.getString(R.string.err_no_connectivity), null);
				}
			}
		}

	}

}
