/*
 * Describes one HTTP POST call that a background task can run, turning the server's reply into an
 * AnswerObject. call() builds the POST and lets a subclass fill it through initRequest. It then
 * sends the POST through NetworkManager's shared client, which retries, and passes an HTTP 200
 * reply to onHttpSuccess and any other status to onHttpError.
 */
package com.dorvitor.android.http;

import com.dorvitor.android.tools.ALog;

import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;

public abstract class HttpRequest<T> implements Callable<AnswerObject<T>> {
	protected HttpRequestCallback<T> mCbk;
	protected String mUrl;

	public HttpRequest(String url) {
		mUrl = url;
	}

	public AnswerObject<T> call() throws Exception {
		HttpPost req = new HttpPost(mUrl);
		initRequest(req);
		HttpResponse httpResponse = NetworkManager.execute(req);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		ALog.d(this, "HTTP req status :" + httpStatus + " for url : " + mUrl);
		AnswerObject<T> answer;
		// Only 200 counts as success; a 201 or 204 reply takes the error path.
		if (httpStatus == HttpStatus.SC_OK) {
			answer = onHttpSuccess(httpResponse);
		} else {
			answer = onHttpError(httpStatus, httpResponse);
			// Releases the connection of the error answer
			if (httpResponse.getEntity() != null)
				httpResponse.getEntity().consumeContent();
		}
		return answer;

	}

	protected void initRequest(HttpPost req) throws Exception {
	}

	protected abstract AnswerObject<T> onHttpSuccess(HttpResponse httpResponse) throws Exception;

	/**
	 * The default error result uses the raw HTTP status as mStatus, for example 504 for a gateway
	 * timeout, with no data.
	 */
	protected AnswerObject<T> onHttpError(int httpStatus, HttpResponse httpResponse) {
		ALog.e(this, "http error : " + httpStatus);
		return new AnswerObject<T>(httpStatus, null);
	}
}
