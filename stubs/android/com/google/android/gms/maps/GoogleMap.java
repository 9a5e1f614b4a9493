/*
 * Stand-in for Google Play services' GoogleMap: keeps the markers it is given.
 */
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

	public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();

	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}
}
