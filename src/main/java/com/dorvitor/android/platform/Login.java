package com.dorvitor.android.platform;

import android.content.Context;

import com.dorvitor.android.tools.Installation;

import java.util.Map;

/**
 * this class should be used when you want to get a new session id from password
 */
public class Login extends Request {
	
	private String mPwd = null;
	private String mLogin = null;
	private Boolean mKeepAlive = null;
	private String mSid = null;
	
	/**
	 * @param ctx the context
	 * @param login the login needed to query the user account
	 * @param md5password the md5password 
	 * @param sid the sid asked to refresh the session
	 * @throws Exception
	 */
	public Login(Context ctx, String login, String md5password, String sid) throws Exception {
		// Login always goes to the secure URL.
		super(ctx, "login", true);
		
		mLogin = login;
		mPwd = md5password;
		mSid = sid;
		// Only one of mSid and mKeepAlive is set, depending on the constructor used.
		mKeepAlive = null;
	}
	
	/**
	 * @param ctx the context
	 * @param login the login needed to query the user account
	 * @param md5password the md5password 
	 * @param keepAlive flag which keeps the account connected
	 * @throws Exception
	 */
	public Login(Context ctx, String login, String md5password, boolean keepAlive) throws Exception {
		super(ctx, "login", true);
		
		mLogin = login;
		mPwd = md5password;
		mKeepAlive = keepAlive;
		mSid = null;
	}

	@Override
	public void buildParams(Map<String, Object> params) {
		params.put("login", mLogin);
		params.put("password", mPwd);
		// keepalive is sent only when built with the keepAlive constructor.
		if (mKeepAlive != null) {
			params.put("keepalive", mKeepAlive.booleanValue());
			// The device id is sent only when keepalive is true.
			if (mKeepAlive)
				params.put("deviceid", Installation.id(mCtx));
		}
		// sid is sent only when built with the refresh constructor.
		if (mSid != null)
			params.put("sid", mSid);
	}

}
