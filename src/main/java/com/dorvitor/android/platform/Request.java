/*
 * Base for the platform's JSON web-service calls. initRequest sets the app-version and User-Agent
 * headers, fills mParams with the shared language and then the subclass parameters, and posts them
 * as a UTF-8 JSON body. onHttpSuccess parses the first line of the response into an AnswerObject.
 * Unparseable text becomes ERR_CORRUPTED_DATA, a non-OK errno becomes an error answer, and an OK
 * or absent errno becomes a success.
 */
package com.dorvitor.android.platform;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.HttpRequest;
import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Configuration;
import com.dorvitor.android.widgets.ProgressBarManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * base class for the platform's web service requests
 * 
 * the params are sent as a JSON object through a POST request
 *
 */
public abstract class Request extends HttpRequest<JSONObject> {

	// shared by all requests
	protected static String lang = Locale.getDefault().getLanguage();
	
	protected Context mCtx;
	protected boolean mUseHttps;
	protected ALog log = null;
	/**
	 * Filled during initRequest with defaults first, so a subclass putting the same key, such as
	 * lang, overrides them.
	 */
	protected Map<String, Object> mParams = new HashMap<String, Object>();

	public static void setLang(String lang) {
		Request.lang = lang;
	}
	
	@Deprecated
	public Request(Context ctx, String ws) throws Exception {
		super(Configuration.getBaseUrl() + ws);
		this.mCtx = ctx;
		this.mUseHttps = false;
		this.log = new ALog(this);
	}
	
	public Request(Context ctx, String ws, boolean useHttps) throws Exception {
		// The service name is appended to the secure or the base URL, e.g. ws "login" with
		// useHttps true targets the secure URL followed by "login".
		super((useHttps ? Configuration.getSecureUrl() : Configuration.getBaseUrl()) + ws);
		this.mCtx = ctx;
		this.mUseHttps = useHttps;
		this.log = new ALog(this);
	}
	
	/*
	 * this method should put necessary parameters for each HTTP request
	 */
	protected void buildDefaultParams() {
		mParams.put("lang", lang);
	}
	
	// answer used when the server response is not valid JSON
	protected AnswerObject<JSONObject> processCorrupted() {
		return new AnswerObject<JSONObject>(Errno.ERR_CORRUPTED_DATA, null);
	}
	
	protected AnswerObject<JSONObject> processError(int errno, JSONObject mappedAnswer) {
		return new AnswerObject<JSONObject>(errno, mappedAnswer);
	}
	
	protected AnswerObject<JSONObject> processSuccess(JSONObject mappedAnswer) {
		return new AnswerObject<JSONObject>(Errno.OK, mappedAnswer);
	}

	/**
	 * defines all the necessary parameters to perform the HTTP request
	 * @param params the parameters to build
	 */
	public abstract void buildParams(Map<String, Object> params);

	// common headers for all requests
	protected void initHeaders(HttpPost req) throws PackageManager.NameNotFoundException {
		// versionName is read from the installed package; a NameNotFoundException propagates out
		// of initRequest.
		String versionName = mCtx.getPackageManager().getPackageInfo(mCtx.getPackageName(), 0).versionName;
		req.setHeader("app-version", versionName);
		req.setHeader("User-Agent", NetworkManager.getUserAgent(mCtx));
	}
	
	@Override
	protected void initRequest(HttpPost req) throws Exception {
		super.initRequest(req);
		
		initHeaders(req);
		
		buildDefaultParams();
		buildParams(mParams);
		
		JSONObject jsonParams = new JSONObject(mParams);
		// Only the key names are logged, not their values.
		log.d("JSON to post : " + jsonParams.names());
		req.setEntity(new ByteArrayEntity(jsonParams.toString().getBytes("UTF8")));
	}
	
	@Override
	protected AnswerObject<JSONObject> onHttpSuccess(HttpResponse httpResponse) throws Exception {
		AnswerObject<JSONObject> answer = null;
		
		// Only the first line of the body is read, so the JSON answer must fit on a single line.
		String json_content = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent())).readLine();
		httpResponse.getEntity().consumeContent();
		JSONObject jsonAnswer = null;
		try {
			long start = System.nanoTime();
			// A null body is parsed as an empty string, which throws JSONException and so yields
			// the corrupted answer.
			jsonAnswer = new JSONObject(json_content == null ? "" : json_content);
			// The long division truncates to whole milliseconds before the float conversion, e.g.
			// 2.7 ms logs as 2.0ms.
			float felapsed =  (System.nanoTime() - start) / 1000000L; // in ms
			ALog.d(this, "create jsonAnswer took : " + felapsed + "ms");
		} catch (JSONException e) {
			// we hide the progressbar right now
			if (mCtx instanceof ProgressBarManager)
				((ProgressBarManager)mCtx).stopProgressBar();
			ALog.d(this, "corrupted answer : " + e.getClass().getName());
			answer = processCorrupted();
		}
		
		if (jsonAnswer != null) {
			try {
				int errno = jsonAnswer.getInt("errno");
				if (errno == Errno.OK)
					answer = processSuccess(jsonAnswer);
				else
					answer = processError(errno, jsonAnswer);
			}
			catch (JSONException e) {
				// An answer without a numeric errno field is treated as a success.
				answer = processSuccess(jsonAnswer);
			}
		}
		
		return answer;
	}

}
