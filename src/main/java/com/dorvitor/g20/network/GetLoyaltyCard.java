/*
 * Request "get_loyalty_card" that sends the session id. It clears SessionManager.host only after
 * the base constructor has run.
 */
package com.dorvitor.g20.network;

import android.content.Context;

import com.dorvitor.android.platform.Request;
import com.dorvitor.g20.tools.SessionManager;

import java.util.Map;

public class GetLoyaltyCard extends Request
{
	public GetLoyaltyCard(Context ctx) throws Exception
	{
		super(ctx, "get_loyalty_card");
		SessionManager.host = null;
	}

	@Override
	public void buildParams(Map<String, Object> map)
	{
		map.put("sid", SessionManager.sessionId);
	}
}
