/*
 * Request for "post_basket". It sends the order's store id, the current session id, a fixed loc of
 * 1, and the cart in JSON form.
 */
package com.dorvitor.g20.network;

import android.content.Context;

import com.dorvitor.android.platform.Request;
import com.dorvitor.g20.data.Order;
import com.dorvitor.g20.tools.SessionManager;

import java.util.Map;

public class PostCart extends Request
{
    private Order mOrder;

    public PostCart(Context ctx, Order order) throws Exception
    {
        super(ctx, "post_basket");
        mOrder = order;
    }

    @Override
    public void buildParams(Map<String, Object> params)
    {
        params.put("idstore", mOrder.store.id);
        // The session id is read when buildParams runs, not when the request is constructed.
        params.put("sid", SessionManager.sessionId);
        params.put("loc", 1);
        params.put("basket", mOrder.getCart().getJsonCart());
    }
}
