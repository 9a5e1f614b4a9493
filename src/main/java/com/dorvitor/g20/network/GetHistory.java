/*
 * Request "get_history", whose only parameter is the current session id, read from SessionManager
 * when the parameters are built.
 */
package com.dorvitor.g20.network;

import android.content.Context;

import com.dorvitor.android.platform.Request;
import com.dorvitor.g20.tools.SessionManager;

import java.util.Map;

public class GetHistory extends Request
{
	public GetHistory(Context ctx) throws Exception
	{
		super(ctx, "get_history");
	}

	@Override
	public void buildParams(Map<String, Object> map)
	{
		map.put("sid", SessionManager.sessionId);
	}
}
