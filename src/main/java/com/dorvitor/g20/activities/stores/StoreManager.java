/*
 * Serves as the single store list source for the app: a singleton that remembers the last Activity
 * and StoreAdapter it was given and sends store list requests whose callbacks receive that
 * adapter. getStores asks for stores near the last known location, searchStores for a text query,
 * and getDriveStores for drive stores with or without a location; each first records the adapter
 * and its search mode. getInstance rebinds the Activity, and the adapter's context, on every call,
 * so later popups and requests use the caller. getStore and getStoreById read from whichever
 * adapter was set last.
 */
package com.dorvitor.g20.activities.stores;

import android.app.Activity;
import android.content.DialogInterface;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.tools.LocationTools;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.data.Store;
import com.dorvitor.g20.network.GetStoresList;
import com.dorvitor.g20.network.GetStoresListCbk;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import org.json.JSONObject;

public class StoreManager {
	private static StoreManager instance = null;
	private Activity mCtx;
	private StoreAdapter mStoreAdapter;
	/**
	 * True only after getDriveStores; getStores and searchStores clear it.
	 */
	public boolean mAllDrive;

	public void getStores(final StoreAdapter storeAdapter) {
		mAllDrive = false;
		mStoreAdapter = storeAdapter;
		mStoreAdapter.setIsSearchMode(false);

		GetStoresListCbk cbk = new GetStoresListCbk(mCtx, mStoreAdapter);
		// When offline, an error popup whose button returns to the home screen is shown and no
		// request is sent.
		if (NetworkManager.isOnline(mCtx))  {
			if (LocationTools.canGetLocation(mCtx) &&
					!(LocationTools.getLastKnownLocation(mCtx).lastLat < -2000)){ // a latitude below -2000 marks an empty location
				LocationInfo infos = LocationTools.getLastKnownLocation(mCtx);
				try {
					NetworkManager.submitRequest(new GetStoresList(mCtx, infos), cbk, mCtx);
				} catch (Exception e) {}
			} else {
				// The progress bar is stopped only when the Activity manages one, before telling
				// the user the location is unavailable.
				if (mCtx instanceof ProgressBarManager) {
					((ProgressBarManager) mCtx).stopProgressBar();
				}
				Popup.popError(mCtx, mCtx.getString(R.string.err_cant_geoloc), new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {HomeActivity.callMe(mCtx);}
				});
			}
		} else {
			Popup.popError(mCtx, mCtx.getString(R.string.err_no_connectivity), new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface dialog, int which) {HomeActivity.callMe(mCtx);}
			});
		}
	}

	public void searchStores(String query, boolean isWeborder, StoreAdapter storeAdapter) {
		mAllDrive = false;
		mStoreAdapter = storeAdapter;
		mStoreAdapter.setIsSearchMode(true);

		try {
			NetworkManager.submitRequest(new GetStoresList(mCtx, query, isWeborder), new GetStoresListCbk(mCtx, storeAdapter), mCtx);
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Unlike getStores, this sends a request even without a usable location and does not check
	 * connectivity first; postAction runs only after a successful answer has gone through the base
	 * callback.
	 */
	public void getDriveStores(final StoreAdapter storeAdapter, final Runnable postAction) {
		mAllDrive = true;
		mStoreAdapter = storeAdapter;
		mStoreAdapter.setIsSearchMode(false);
		
		// The request sent depends on whether a usable last known location is available

		try {
			LocationInfo infos = null;
			if (LocationTools.canGetLocation(mCtx)) {
				infos = LocationTools.getLastKnownLocation(mCtx);
			}
			
			if (infos != null && !(infos.lastLat < -2000)) { // a latitude below -2000 marks an empty location
				NetworkManager.submitRequest(new GetStoresList(mCtx, infos, true), new GetStoresListCbk(mCtx, storeAdapter) {
					@Override
					protected void onSuccess(AnswerObject<JSONObject> answer) {
						super.onSuccess(answer);
						if (postAction != null) {
							postAction.run();
						}
					}
				}, mCtx);				
			} else {
				NetworkManager.submitRequest(new GetStoresList(mCtx), new GetStoresListCbk(mCtx, storeAdapter) {
					@Override
					protected void onSuccess(AnswerObject<JSONObject> answer) {
						super.onSuccess(answer);
						if (postAction != null) {
							postAction.run();
						}
					}
				}, mCtx);
			}
		} catch (Exception e) { }
	}

	private StoreManager(Activity ctx) {
		mCtx = ctx;
	}

	/**
	 * Creates the instance on first use; every later call swaps in ctx, so the store list and its
	 * adapter outlive the Activity that first asked for them.
	 */
	public static StoreManager getInstance(final Activity ctx) {
		if (instance == null) {
			instance = new StoreManager(ctx);
		}
		if (instance.mStoreAdapter != null) {
			instance.mStoreAdapter.setContext(ctx);
		}
		instance.mCtx = ctx;
		return instance;
	}

	public StoreAdapter getAdapter() {
		return mStoreAdapter;
	}

	public Store getStore(final int pos) {
		// Returns null when no list was ever requested; otherwise the adapter resolves the row.
		return mStoreAdapter != null ? mStoreAdapter.getStore(pos) : null;
	}
	
	public Store getStoreById(final int id) {
		// Needs an adapter to have been set by one of the request methods.
		return mStoreAdapter.getStoreById(id);
	}
}
