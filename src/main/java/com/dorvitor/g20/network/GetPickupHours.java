/*
 * Request "get_pickup_hours" for one store. It sends the session id and asks for a window of up to
 * 15 entries starting at offset 0.
 */
package com.dorvitor.g20.network;

import android.content.Context;

import com.dorvitor.android.platform.Request;
import com.dorvitor.g20.tools.SessionManager;

import java.util.Map;

public class GetPickupHours extends Request
{
	private static final String	GET_PICKUP_HOURS	= "get_pickup_hours";

	/**
	 * Public name of the store id parameter.
	 */
	public static final String	ID_STORE			= "idstore";

	private final int			mIdStore;

	public GetPickupHours(Context context, int idStore) throws Exception
	{
		super(context, GET_PICKUP_HOURS);
		mIdStore = idStore;
	}

	@Override
	public void buildParams(Map<String, Object> params)
	{
		// Assign the store id
		params.put(ID_STORE, mIdStore);
		params.put("offset", 0);
		params.put("limit", 15);
		// Session ID
		params.put("sid", SessionManager.sessionId);
	}
}
