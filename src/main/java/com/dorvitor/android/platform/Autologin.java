package com.dorvitor.android.platform;

import android.content.Context;

import com.dorvitor.android.tools.Tools;

import java.util.Map;

public class Autologin extends Request
{

	/**
	 * Constructor of the Autologin request
	 * 
	 * @param ctx the android context
	 * @throws Exception
	 */
	@Deprecated
	public Autologin(Context ctx) throws Exception
	{
		super(ctx, "autologin");
	}

	public Autologin(Context ctx, boolean secure) throws Exception
	{
		super(ctx, "autologin", secure);
	}

	@Override
	public void buildParams(Map<String, Object> params)
	{
		// The stored auth token is the only parameter this request adds to the defaults.
		params.put("authtoken", Tools.getAuthToken(mCtx));
	}

}
