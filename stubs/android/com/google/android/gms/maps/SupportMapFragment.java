/*
 * Stand-in for Google Play services' SupportMapFragment (no registry serves the maps library at
 * the API the app calls): a plain grey panel whose GoogleMap keeps the markers it is given. No map
 * is drawn.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap mMap = new GoogleMap();

	public GoogleMap getMap() {
		return mMap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.LTGRAY);
		return view;
	}
}
