/*
 * Request "get_promo_products", built on JacksonRequest, for one store. It sends the store id and
 * loc 1 and uses no cache key.
 */
package com.dorvitor.g20.network;

import android.content.Context;

import com.dorvitor.android.platform.JacksonRequest;

import java.util.Map;

public class GetPromo extends JacksonRequest
{
	private int	mIdStore;

	public GetPromo(Context ctx, int idstore) throws Exception
	{
		super(ctx, "get_promo_products");
		mIdStore = idstore;
	}

	@Override
	public void buildParams(Map<String, Object> map)
	{
		map.put("idstore", mIdStore);
		map.put("loc", 1);
	}
}
