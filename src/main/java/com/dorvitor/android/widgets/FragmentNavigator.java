/*
 * Contract for an object that pushes fragments, pops the top one, or pops back to the root.
 */
package com.dorvitor.android.widgets;

import android.support.v4.app.Fragment;

public interface FragmentNavigator {
	public void pushFragment(Fragment pFrag);
	public void popFragment();
	public void popToRootFragment(Fragment pFrag);
}
