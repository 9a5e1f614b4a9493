/*
 * Builds the get_favorite_products request for one store, sending the store id given at
 * construction, a loc value of 1 and the session id.
 */
package com.dorvitor.g20.network;

import android.content.Context;

import com.dorvitor.android.platform.JacksonRequest;
import com.dorvitor.g20.tools.SessionManager;

import java.util.Map;

public class GetFavorite extends JacksonRequest {
	private int mIdStore;
	
	public GetFavorite(Context ctx, int idstore) throws Exception {
		super(ctx, "get_favorite_products");
		mIdStore = idstore;
	}
	
	@Override
	public void buildParams(Map<String, Object> params) {
		params.put("idstore", mIdStore);
		params.put("loc", 1);
		params.put("sid", SessionManager.sessionId);
	}
}
