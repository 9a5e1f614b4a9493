/*
 * Stand-in for LittleFluffyLocationLibrary's LocationInfo (no registry serves the library): the
 * newest last known location of Android's LocationManager, or Integer.MIN_VALUE (below -2000) in
 * lastLat and lastLong while there is none.
 */
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationInfo {

	public float lastLat;
	public float lastLong;

	public LocationInfo(Context ctx) {
		refresh(ctx);
	}

	public void refresh(Context ctx) {
		Location best = null;
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getAllProviders()) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime()))
				best = l;
		}
		lastLat = best == null ? Integer.MIN_VALUE : (float) best.getLatitude();
		lastLong = best == null ? Integer.MIN_VALUE : (float) best.getLongitude();
	}
}
