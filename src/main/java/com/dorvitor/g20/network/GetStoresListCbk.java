/*
 * Fills a StoreAdapter from the "get_stores" answer. Jackson parses the "stores" array into Store
 * objects, and each store is initialized and given its distance from the last known location. The
 * stores are then sorted with StoreComparator, added to the adapter in that order, and the adapter
 * is refreshed once. Finally the "servicesDef" object passes the service image base URL and the
 * service count to the adapter. onError only stops the progress bar and returns false.
 */
package com.dorvitor.g20.network;

import android.app.Activity;
import android.graphics.Bitmap;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.platform.GetImageCbk;
import com.dorvitor.android.platform.RequestCallback;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.LocationTools;
import com.dorvitor.android.tools.Tools;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.android.widgets.TransitioningImage;
import com.dorvitor.g20.activities.stores.StoreAdapter;
import com.dorvitor.g20.data.Store;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetStoresListCbk extends RequestCallback
{
    public static final String STORE_SERVICES = "Service List";
    
	private StoreAdapter mAdapter;

    public GetStoresListCbk(Activity ctx, StoreAdapter adapter)
    {
        super(ctx);
        mAdapter = adapter;
    }

    @Override
    protected void onSuccess(AnswerObject<JSONObject> answer)
    {
        try
        {
            ALog.d(this, "mData is "+answer.mData.toString());
            JSONArray data = answer.mData.getJSONArray("stores");
            StoreAdapter adapter = mAdapter;
            
            LocationInfo loc = LocationTools.getLastKnownLocation(mCtx);

            // The adapter is cleared before parsing, so a parse failure leaves the list empty.
            adapter.clear();

            /* READ JSON DATA */
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            ALog.d(this, "data is : "+data.toString());
            // The TypeReference keeps the generic element type, so the elements become Store
            // objects instead of maps.
            ArrayList<Store> listOfStores = mapper.readValue(data.toString(), new TypeReference<ArrayList<Store>>() {});
            // init and setDistanceOf run for every store before the sort, so the comparator sees
            // values that have already been computed.
            for (Store store : listOfStores)
            {
                /* init store UI depending stuffs */
                store.init();
                
                /* set the distance using user/store coords */
                Tools.setDistanceOf(store, loc);
            }
            /*READ JSON DATA END */
            
            /* sort and display */
            Collections.sort(listOfStores, new Store.StoreComparator());
            // Stores are added in sorted order, and notifyDataSetChanged is called once after all
            // of them.
            for (Store s : listOfStores) {
                adapter.add(s);
            }
            
            adapter.notifyDataSetChanged();
            
            /* Get image services  */
			JSONObject data_serviceDef = answer.mData.getJSONObject("servicesDef");
			// This runs after the list is shown; if "servicesDef" is missing, the JSONException is
			// caught and the stores stay listed without a service base URL or count.
			setServiceListURL(data_serviceDef);
			
        }
        catch (JSONException | JsonParseException | JsonMappingException e)
        {
        }
        catch (IOException e)
        {
        }
    }

    @Override
    protected boolean onError(AnswerObject<JSONObject> answer)
    {
        boolean processed = false;

        if (mCtx instanceof ProgressBarManager) {
            ((ProgressBarManager) mCtx).stopProgressBar();
        }

        return processed;
    }
    
    /**
     * The base URL is the value under key "0" of "imgurl", and the count is the number of keys in
     * "services"; for example, {"1":..,"2":..,"3":..} gives 3.
     */
    protected void setServiceListURL(JSONObject data){
    
    		try {
				JSONObject objectServices = data.getJSONObject("services");
				JSONObject objectUrlservices = data.getJSONObject("imgurl");
				mAdapter.setBaseURL(objectUrlservices.get(String.valueOf(0)).toString());
				mAdapter.setNumberService(objectServices.length());
			} catch (JSONException e) {
				e.printStackTrace();
			} 
    	
    }
    
    private class OnGetImg extends GetImageCbk
    {
        public OnGetImg(Activity ctx, TransitioningImage img)
        {
            super(ctx, img);
        }

        @Override
        protected void onSuccess(AnswerObject<Bitmap> answer)
        {

        }
    }
}
