/*
 * Request that posts the given email address to the reset_password service over the plain base
 * URL.
 */
package com.dorvitor.android.platform;

import android.content.Context;

import java.util.Map;

public class ResetPassword extends Request {
	
	private String mEmail;

	public ResetPassword(Context ctx, String email) throws Exception {
		super(ctx, "reset_password");
		
		this.mEmail = email;
	}

	@Override
	public void buildParams(Map<String, Object> params) {
		params.put("email", mEmail);
	}

}
