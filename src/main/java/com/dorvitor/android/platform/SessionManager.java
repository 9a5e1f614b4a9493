package com.dorvitor.android.platform;

import android.app.Activity;

import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.tools.Tools;

import java.util.Date;

/**
 * this class manages the session id, which is considered valid
 * for 60 minutes after a successful login
 * 
 * session can be refreshed through the autologin request
 *
 */
public class SessionManager {
	
	public static String uuid = null;

	public static String sessionId = null;
	public static Date sessionIdExpirationDate = null;
	/**
	 * Set only after a non-silent login succeeds.
	 */
	public static boolean hasTypePwdOnce = false;
	
	/**
	 * If building or submitting the request throws, it is only printed and cbk is never called.
	 */
	public static void autologin(Activity ctx, LoginCbk cbk) {
		try {
			// auto login is done with the stored auth token
			NetworkManager.submitRequest(new Autologin(ctx), cbk, ctx);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * tries the auto-login only if an auth token is available
	 * @param ctx the context needed to perform the login
	 */
	public static void autologinIfCapable(Activity ctx) {
		// Autologin is silent, so it leaves the progress bar and hasTypePwdOnce untouched.
		if (canAutologin(ctx))
			autologin(ctx, new LoginCbk(ctx, true));
	}
	
	/**
	 * initiate the autologin process if necessary
	 * @param ctx the context needed to perform the login
	 */
	public static void autologinIfNeeded(Activity ctx) {
		if (needLogin())
			autologinIfCapable(ctx);
	}
	
	public static boolean needLogin() {
		Date now = new Date();
		
		// A login is needed when there is no session id or the 60-minute expiry has passed.
		return sessionId == null || now.after(sessionIdExpirationDate);
	}
	
	public static boolean canAutologin(Activity ctx) {
		// An empty auth token means autologin is not possible.
		return Tools.getAuthToken(ctx).length() > 0;
	}

}
