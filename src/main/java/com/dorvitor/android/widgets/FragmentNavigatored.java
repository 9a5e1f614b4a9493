/*
 * Contract for an object that is handed a FragmentNavigator and is told when it is popped.
 */
package com.dorvitor.android.widgets;

public interface FragmentNavigatored {
	public void setNavigator(FragmentNavigator pNavigator);
	public void onPop();
}
