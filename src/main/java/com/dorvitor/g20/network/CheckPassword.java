/*
 * Builds the userCheckPass request, sending the session id and the password hash given at
 * construction, unchanged.
 */
package com.dorvitor.g20.network;

import android.content.Context;

import com.dorvitor.android.platform.Request;
import com.dorvitor.g20.tools.SessionManager;

import java.util.Map;

public class CheckPassword extends Request {
	private String mPass;
	
	public CheckPassword(Context ctx, String passwordMD5) throws Exception {
		super(ctx, "userCheckPass");
		mPass = passwordMD5;
	}

	@Override
	public void buildParams(Map<String, Object> params) {
		params.put("sid", SessionManager.sessionId);
		params.put("password", mPass);
	}
	
}
