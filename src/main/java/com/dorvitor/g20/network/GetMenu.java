/*
 * Cached request "get_menu" for one store. It sends the store id and loc 1. Its cache key is
 * StoreMenu_<id>, for example StoreMenu_12 for store 12.
 */
package com.dorvitor.g20.network;

import android.content.Context;

import com.dorvitor.android.platform.JacksonCachedRequest;

import java.util.Map;

public class GetMenu extends JacksonCachedRequest
{
	private int	mIdStore;

	public GetMenu(Context ctx, int idstore) throws Exception
	{
		super(ctx, "get_menu", String.format("StoreMenu_%d", idstore));
		mIdStore = idstore;
	}

	@Override
	public void buildParams(Map<String, Object> map)
	{
		map.put("idstore", mIdStore);
		map.put("loc", 1);
	}
}
