/*
 * Builds the "get_stores" request. Its five constructors set up one kind of search: around an
 * Android Location, around a LocationInfo, by free text, or for web-order stores only. buildParams
 * then emits only the parameters those fields call for. A Location takes precedence over a
 * LocationInfo when coordinates are written.
 */
package com.dorvitor.g20.network;

import android.content.Context;
import android.location.Location;

import com.dorvitor.android.platform.Request;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class GetStoresList extends Request
{
    /**
     * Each constructor sets at most one of mLoc and mLocInfos; the text and no-argument
     * constructors set neither, so no "coords" parameter is sent for them.
     */
    private Location mLoc;
    private LocationInfo mLocInfos;
    /**
     * Every constructor sets this to null, and "services" is added only when it is non-null.
     */
    private ArrayList<Integer> mServices;
    private String mSearchTerms;
    private boolean mIsWebOrder;

    public GetStoresList(Context ctx, Location loc) throws Exception
    {
        super(ctx, "get_stores");
        mLoc = loc;
        mServices = null;
        mSearchTerms = null;
        mIsWebOrder = false;
    }
    
    /** 
    * Constructor for LocationInfo 
    */
   public GetStoresList(Context ctx, LocationInfo loc) throws Exception
   {
       super(ctx, "get_stores");
       mLoc = null;
       mLocInfos = loc;
       mServices = null;
       mSearchTerms = null;
       mIsWebOrder = false;
   }

    
    public GetStoresList(Context ctx, String searchTerms, boolean isWebOrder) throws Exception
    {
    	super(ctx, "get_stores");
    	mServices = null;
    	mSearchTerms = searchTerms;
    	mIsWebOrder = isWebOrder;
    }
    
   public GetStoresList(Context ctx, LocationInfo loc, boolean isWebOrder) throws Exception
   {
       super(ctx, "get_stores");
       mLoc = null;
       mLocInfos = loc;
       mServices = null;
       mSearchTerms = null;
       mIsWebOrder = isWebOrder;
   }

    
    public GetStoresList(Context ctx) throws Exception
    {
    	super(ctx, "get_stores");
    	mServices = null;
    	mSearchTerms = null;
    	mIsWebOrder = true;
    }

    @Override
    public void buildParams(Map<String, Object> params)
    {
    	if (mLoc != null){
    		// Locale.ENGLISH keeps the dot as decimal separator, so the comma stays unambiguous;
    		// for example, 48.8566 and 2.3522 become "48.856600,2.352200" with %f's six decimals.
    		params.put("coords", String.format(Locale.ENGLISH,
    				"%f,%f", mLoc.getLatitude(), mLoc.getLongitude()));

    	}
    	else if(mLocInfos != null){ 		
    		params.put("coords", String.format(Locale.ENGLISH,
    				"%f,%f", mLocInfos.lastLat, mLocInfos.lastLong));
    	}
    	

        if (mServices != null)
        {
            params.put("services", new JSONArray(mServices));
        }
        if (mSearchTerms != null) {
        	// Blank or whitespace-only terms add no "search" parameter, and any other terms are
        	// sent trimmed.
        	if(mSearchTerms.trim().length() > 0){
        		 params.put("search", mSearchTerms.trim());
        	}
        }
        // Web-order mode sends isweborder=true together with cid=0.
        if (mIsWebOrder) {
        	params.put("isweborder", true);
        	params.put("cid", 0);
        }
    }
}
