/*
 * Request for the "search" endpoint, sent with the store id, the search term and loc 0.
 */
package com.dorvitor.g20.network;

import android.content.Context;

import com.dorvitor.android.platform.Request;

import java.util.Map;

public class SearchMenu extends Request
{
    private int mIdStore;
    private String mTerm;
    
    public SearchMenu(Context ctx, int idstore,String term,int localmode) throws Exception
    {
        super(ctx, "search");
        mIdStore = idstore;
        mTerm = term;
    }

    @Override
    public void buildParams(Map<String, Object> params)
    {
        params.put("idstore", mIdStore);
        params.put("term", mTerm);
        params.put("loc",0);
    }
}
