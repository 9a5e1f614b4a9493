/*
 * Logout request that posts the current SessionManager session id as sid to the logout service.
 */
package com.dorvitor.android.platform;

import android.content.Context;

import java.util.Map;

/**
 * logs the user off
 *
 */
public class Logout extends Request {

	public Logout(Context ctx) throws Exception {
		super(ctx, "logout");
	}

	@Override
	public void buildParams(Map<String, Object> params) {
		params.put("sid", SessionManager.sessionId);
	}

}
