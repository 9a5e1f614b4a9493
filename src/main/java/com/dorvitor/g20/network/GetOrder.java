/*
 * Request "get_order" for one past order. It sends the session id, the order's history id, the
 * store id and loc 1. The order and store are read only when the parameters are built.
 */
package com.dorvitor.g20.network;

import android.content.Context;

import com.dorvitor.android.platform.Request;
import com.dorvitor.g20.data.Order;
import com.dorvitor.g20.data.Store;
import com.dorvitor.g20.tools.SessionManager;

import java.util.Map;

public class GetOrder extends Request
{
	private Order	mOrder;
	private Store	mStore;

	public GetOrder(Context ctx, Order order, Store store) throws Exception
	{
		super(ctx, "get_order");

		mOrder = order;
		mStore = store;
	}

	@Override
	public void buildParams(Map<String, Object> map)
	{
		map.put("sid", SessionManager.sessionId);
		map.put("idhistory", mOrder.getIdhistory());
		map.put("idstore", mStore.id);
		map.put("loc", 1);
    }
}
