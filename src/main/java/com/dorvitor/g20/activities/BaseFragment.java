/*
 * Abstract fragment base that keeps the host activity passed to its constructor in mCtx for
 * subclasses.
 */
package com.dorvitor.g20.activities;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
	protected BaseFragmentActivity mCtx;
	
	public BaseFragment(BaseFragmentActivity ctx) {
		super();
		mCtx = ctx;
	}
}
