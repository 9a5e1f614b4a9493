/*
 * Request for the "get_store" endpoint; the id passed to the constructor is sent as the "idstore"
 * parameter when buildParams runs.
 */
package com.dorvitor.g20.network;

import android.content.Context;

import com.dorvitor.android.platform.Request;

import java.util.Map;

public class GetStore extends Request
{
    private int idStore;

    public GetStore(Context ctx, int idstore) throws Exception
    {
        super(ctx, "get_store");
        idStore = idstore;
    }

    @Override
    public void buildParams(Map<String, Object> params)
    {
        params.put("idstore", idStore);
    }

}
