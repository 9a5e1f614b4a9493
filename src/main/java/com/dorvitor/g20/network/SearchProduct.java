/*
 * JacksonRequest for the "search" endpoint, sent with the term, loc 1 and the store id; it uses
 * the same endpoint as SearchMenu but a different base class and loc value.
 */
package com.dorvitor.g20.network;

import android.content.Context;

import com.dorvitor.android.platform.JacksonRequest;

import java.util.Map;

public class SearchProduct extends JacksonRequest
{
    private String mTerms;
    private int mIdStore;

    public SearchProduct(Context ctx, String terms,int idStore) throws Exception
    {
        super(ctx, "search");
        mTerms = terms;
        mIdStore = idStore;
    }

    @Override
    public void buildParams(Map<String, Object> params)
    {
        params.put("term", mTerms);
        params.put("loc", 1);
        params.put("idstore", mIdStore);
    }
}
