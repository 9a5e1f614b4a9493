/*
 * Stand-in for LittleFluffyLocationLibrary, which no registry serves: only the members the app
 * calls. It runs no background service; LocationInfo reads Android's LocationManager directly.
 */
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.location.LocationManager;

public class LocationLibrary {

	/**
	 * @throws IllegalArgumentException when the device has no location provider
	 */
	public static void initialiseLibrary(Context ctx, String broadcastPrefix) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null || lm.getAllProviders().isEmpty())
			throw new IllegalArgumentException("no location provider");
	}

	/**
	 * Nothing to do: the last known location is read from LocationManager on each LocationInfo
	 * refresh.
	 */
	public static void forceLocationUpdate(Context ctx) {
	}
}
