/*
 * Builds the cancel_order request for one order, sending the session id with the order's store and
 * order ids. The order is kept from construction and read only when the parameters are built, so
 * changes made to it in between are sent.
 */
package com.dorvitor.g20.network;

import android.content.Context;

import com.dorvitor.android.platform.Request;
import com.dorvitor.g20.data.Order;
import com.dorvitor.g20.tools.SessionManager;

import java.util.Map;

public class CancelOrder extends Request {
	private Order mOrder;
	
	public CancelOrder(Context ctx, Order order) throws Exception {
		super(ctx, "cancel_order");
		mOrder = order;
	}

	@Override
	public void buildParams(Map<String, Object> params) {
		params.put("sid", SessionManager.sessionId);
		params.put("idstore", mOrder.getIdstore());
		params.put("idorder", mOrder.getIdorder());
	}
}
