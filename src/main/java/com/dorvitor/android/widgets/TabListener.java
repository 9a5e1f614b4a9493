package com.dorvitor.android.widgets;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

/**
 * A tab listener for the ActionBar. This listener "manages" Fragments by attaching and detaching
 * them to do proper transactions for an Activity and ActionBar.
 * <p>
 * This listener must be given the Activity hosting the ActionBar, the tag used to identify the
 * Fragment, and the Class that represents the Fragment to instantiate should the Fragment not
 * already be created. A tab whose tag is Boolean.FALSE is treated as disabled.
 */
public class TabListener<T extends Fragment> implements android.support.v7.app.ActionBar.TabListener {
	protected T mFragment;
	protected final Activity mActivity;
	protected final String mTag;
	protected final Class<T> mClass;
	/**
	 * The view id that the fragment is added into.
	 */
	protected int mContainerId;

	/** Constructor used each time a new tab is created.
	 * 
	 * @param activity
	 *            The host Activity, used to instantiate the fragment
	 * @param tag
	 *            The identifier tag for the fragment
	 * @param clz
	 *            The fragment's Class, used to instantiate the fragment
	 * @param containerId
	 *            The id of the view the fragment is added to
	 */
	public TabListener(Activity activity, String tag, Class<T> clz, int containerId) {
		mActivity = activity;
		mTag = tag;
		mClass = clz;
		mContainerId = containerId;
	}
	
	/**
	 * A Boolean tag decides directly, so TRUE enables the tab and FALSE disables it. A null tag or
	 * any other tag means the tab is enabled.
	 */
	public boolean isTabEnabled(android.support.v7.app.ActionBar.Tab tab) {
		boolean result = true;
		Object tag = tab.getTag();
		if(tag instanceof Boolean) {
			result = (Boolean) tag;
		}
		return result;
	}

	/* The following are each of the ActionBar.TabListener callbacks */

	@Override
	public void onTabSelected(android.support.v7.app.ActionBar.Tab tab, FragmentTransaction ft) {
		// A disabled tab neither creates nor attaches its fragment.
		if(isTabEnabled(tab)) {
			// Check if the fragment is already initialized
			if (mFragment == null) {
				// If not, instantiate and add it to the activity
				instanciateFragment(ft);
			} else {
				// If it exists, simply attach it in order to show it
				ft.attach(mFragment);
			}
		}
	}

	@Override
	public void onTabUnselected(android.support.v7.app.ActionBar.Tab tab, FragmentTransaction ft) {
		// The fragment is detached whenever one exists, even for a disabled tab.
		if (mFragment != null) {
			// Detach the fragment, because another one is being attached
			ft.detach(mFragment);
		}
	}

	@Override
	public void onTabReselected(android.support.v7.app.ActionBar.Tab tab, FragmentTransaction ft) {
		// User selected the already selected tab. Nothing to do.
	}
	
	protected void instanciateFragment(FragmentTransaction ft) {
		// The fragment is created once and afterwards reused through attach and detach.
		// Fragment.instantiate needs mClass to have a public no-argument constructor.
		mFragment = (T) Fragment.instantiate(mActivity, mClass.getName());
		// mTag lets the fragment be looked up by tag later.
		ft.add(mContainerId, mFragment, mTag);		
	}
	
	//---------
	// Getters
	//---------
	public T getFragment() { return mFragment; }
	public String getTag() { return mTag; }
}
