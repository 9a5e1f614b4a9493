/*
 * Stand-in for Google Play services' MarkerOptions: title, snippet and position of a marker.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {

	public String title;
	public String snippet;
	public LatLng position;

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}
}
