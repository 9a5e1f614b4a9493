/*
 * The same tab behaviour as MenuTabListener, with grow and shrink animations added to the fragment
 * transaction when the tab is shown or hidden.
 */
package com.dorvitor.g20.tools;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.dorvitor.g20.R;

public class OrderingTabListener extends MenuTabListener {

	public OrderingTabListener(Activity activity, String tag, Fragment newFragment, int containerId) {
		super(activity, tag, newFragment, containerId);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The very first add is not animated. The animations are set before super runs so that
		// they apply to the attach it performs.
		if (added)
			ft.setCustomAnimations(R.drawable.grow_from_middle, R.drawable.shrink_to_middle,  R.drawable.grow_from_middle, R.drawable.shrink_to_middle);
		super.onTabSelected(tab, ft);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		ft.setCustomAnimations(R.drawable.grow_from_middle, R.drawable.shrink_to_middle,  R.drawable.grow_from_middle, R.drawable.shrink_to_middle);
		super.onTabUnselected(tab, ft);
	}

}
