/*
 * Owns one process-wide Apache HTTP client and the path that runs requests off the main thread.
 * The static block configures the client once, behind a thread-safe connection manager so
 * concurrent tasks can share it. submitRequest checks for an active network, then runs an
 * HttpRequest in a LaunchRequest AsyncTask whose result reaches the HttpRequestCallback on the
 * main thread. When offline it answers at once with ERR_NO_CONNECTIVITY. The execute overloads
 * send requests through the client, and getUserAgent builds a cached identification string.
 */
package com.dorvitor.android.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.dorvitor.android.http.tools.EasySSLSocketFactory;
import com.dorvitor.android.platform.Errno;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Configuration;
import com.dorvitor.android.tools.Tools;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class NetworkManager {

	private static ALog log = null;

	private static String USER_AGENT = null;

	private static final int TIMEOUT = 13 * 1000;
	/**
	 * Built once in the static block; every execute overload and getHttpClient share this single
	 * instance.
	 */
	private static final DefaultHttpClient sClient;
	static {
		log = new ALog(NetworkManager.class.getSimpleName());
		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// UTF-8 becomes the default charset for request and response bodies that declare none.
		HttpProtocolParams.setContentCharset(params, "UTF-8");

		// Turn off stale checking.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		// Connection and socket timeout of 13 seconds.
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		// Redirect responses are followed by the client, so callers see only the final reply.
		HttpClientParams.setRedirecting(params, true);

		// Register standard protocols; the preprod server uses a self-signed certificate.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		try {
			if (Configuration.getBaseUrl().contains("preprod.vendor.example")) {
				log.i("ACCEPT SELF SIGNED CERTIFICATE");
				schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 443));
			} else {
				log.i("NORMAL SSL FACTORY");
				schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			}
		} catch (Exception e) {
			// If reading the base URL throws, https is still registered with the standard factory,
			// so https requests keep working.
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			e.printStackTrace();
		}

		// The thread-safe manager lets several background LaunchRequest tasks use sClient at the
		// same time.
		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

		sClient = new DefaultHttpClient(manager, params);

	}

	/**
	 * Private constructor: everything here is static.
	 */
	private NetworkManager() {
	};

	private static boolean hasNetwork() {
		return true;
	}

	/**
	 * The HEAD and GET overloads send a single attempt; only the POST overload retries.
	 */
	public static HttpResponse execute(HttpHead head) throws IOException {
		if (!hasNetwork()) {
			log.e("Error: no connection available");
			throw new IOException();
		}
		return sClient.execute(head);
	}

	public static HttpResponse execute(HttpHost host, HttpGet get) throws IOException {
		if (!hasNetwork()) {
			log.e("Error: no connection available");
			throw new IOException();
		}
		return sClient.execute(host, get);
	}

	public static HttpResponse execute(HttpGet get) throws IOException {
		if (!hasNetwork()) {
			log.e("Error: no connection available");
			throw new IOException();
		}
		return sClient.execute(get);
	}

	public static HttpResponse execute(HttpPost httpPost) throws ClientProtocolException, IOException {
		if (!hasNetwork()) {
			log.e("Error: no connection available");
			throw new IOException("No connection available");
		}
		// Only NoHttpResponseException is retried; any other IOException leaves at once. With
		// three tries, the third failed attempt drops the count to 0 and the loop ends in the
		// throw below.
		int tryCount = 3;
		while (tryCount > 0) {
			try {
				return sClient.execute(httpPost);
			} catch (NoHttpResponseException e) {
				ALog.e("NetworkManager", "No http response, retry count = " + tryCount, e);
				tryCount--;
			}
		}
		throw new NoHttpResponseException("Try count reached 0");
	}

	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no default network exists, which counts as
		// offline here.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null when offline; in that case the callback has already been called on the current
	 * thread before this returns.
	 */
	public static <T> LaunchRequest<T> submitRequest(HttpRequest<T> req, HttpRequestCallback<T> cbk, Context ctx) {
		LaunchRequest<T> launcher = null;
		if (isOnline(ctx)) {
			launcher = new LaunchRequest<T>(req, cbk);
			// AsyncTask runs doInBackground on a worker thread and onPostExecute back on the main
			// thread, where the callback can touch views.
			launcher.execute((Void[]) null);
		} else {
			cbk.onAnswer(new AnswerObject<T>(Errno.ERR_NO_CONNECTIVITY, null));
		}
		return launcher;
	}

	public static HttpClient getHttpClient() {
		return sClient;
	}

	public static class LaunchRequest<T> extends AsyncTask<Void, Void, AnswerObject<T>> {

		private HttpRequest<T> mReq;
		private HttpRequestCallback<T> mCbk;

		public LaunchRequest(HttpRequest<T> req, HttpRequestCallback<T> cbk) {
			mReq = req;
			mCbk = cbk;
		}

		@Override
		protected AnswerObject<T> doInBackground(Void... params) {
			AnswerObject<T> object = null;
			try {
				object = mReq.call();
			} catch (Exception e) {
				// Any exception from call(), including the final NoHttpResponseException after
				// three tries, leaves object null.
				e.printStackTrace();
			}
			return object;
		}

		@Override
		protected void onPostExecute(AnswerObject<T> result) {

			// A failed request is reported as a 502
			if (result == null) {
				result = new AnswerObject<T>(HttpStatus.SC_BAD_GATEWAY, null);
			}
			// The callback always receives a non-null answer, so onAnswer never needs a null
			// check.
			mCbk.onAnswer(result);
		}

	}

	public static String getUserAgent(Context ctx) {
		// Built on the first call and reused afterwards, so the Context passed to later calls is
		// ignored.
		if (USER_AGENT == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("android;").append(Build.VERSION.RELEASE).append(';').append(Build.MODEL).append(';')
					.append(ctx.getPackageName()).append(';').append(Tools.getAppVersion(ctx));
			// For example release 13, model ABC-1, package com.example.app and version 2.1 give
			// android;13;abc-1;com.example.app;2.1.
			USER_AGENT = sb.toString().toLowerCase();
		}
		return USER_AGENT;
	}
}
