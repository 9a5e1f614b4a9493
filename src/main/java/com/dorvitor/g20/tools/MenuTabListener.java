/*
 * A tab listener that gives one action-bar tab its own stack of fragments. pushFragment moves to a
 * new fragment and keeps the previous one on the stack. popFragment and cleanStack restore the
 * previous or the root fragment, and unselecting the tab returns it to its root. mFragment is
 * always the fragment the tab currently shows.
 */
package com.dorvitor.g20.tools;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.dorvitor.android.widgets.FragmentNavigation;
import com.dorvitor.android.widgets.FragmentNavigator;
import com.dorvitor.android.widgets.FragmentNavigatored;
import com.dorvitor.android.widgets.TabListener;

import java.util.Stack;

public class MenuTabListener extends TabListener<Fragment> implements FragmentNavigator {
	protected boolean added = false;
	private Stack<Fragment> mPastFragments;
	private ActionBar.Tab mTab;

	public MenuTabListener(Activity activity, String tag, Fragment newFragment, int containerId) {
		// The base class gets null, and mFragment is assigned directly afterwards. If the fragment
		// can navigate, it is handed this listener so it can push further fragments.
		super(activity, tag, null, containerId);
		mFragment = newFragment;
		if (newFragment instanceof FragmentNavigatored)
			((FragmentNavigatored)newFragment).setNavigator(this);
		mPastFragments = new Stack<Fragment>();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (isTabEnabled(tab)) {
			// On first selection the fragment is added to the container under the tab's tag; later
			// selections re-attach it. When the tab is disabled, nothing happens.
			if (!added) {
				added = true;
				ft.add(mContainerId, mFragment, mTag);
			} else {
				ft.attach(mFragment);
			}
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The tab is reset to its root before the base class handles unselection, so selecting the
		// tab again shows the root fragment.
		popToRootFragment(mFragment);
		super.onTabUnselected(tab, ft);
	}

	@Override
	public void pushFragment(Fragment dst) {
		FragmentNavigation.pushFragment(mFragment, dst, mContainerId);
		// The fragment being left goes onto the stack before dst becomes current, so the stack
		// depth always equals the number of pushes since the root.
		mPastFragments.push(mFragment);
		mFragment = dst;
	}

	@Override
	public void popToRootFragment(Fragment src) {
		FragmentNavigation.popToRootFragment(src);
		// Clean Stack
		cleanStack();
	}
	
	public void cleanStack() {
		if(mPastFragments.size() > 0) {
			// firstElement is the bottom of the stack, which is the root. After pushing A, then B,
			// then C, the stack is [A, B] with C current, and cleaning makes A current with an
			// empty stack.
			mFragment = mPastFragments.firstElement();
			mPastFragments.clear();
		}
	}

	/**
	 * Only the bookkeeping changes here: the current fragment gets onPop if it supports it, and
	 * the previous one becomes current. At the root, with an empty stack, nothing happens.
	 */
	public void popFragment() {
		if(mPastFragments.size() > 0) {
			if (mFragment instanceof FragmentNavigatored) 
				((FragmentNavigatored)mFragment).onPop();
			mFragment = mPastFragments.pop();
		}
	}
	
	public int getStackSize() {
		return mPastFragments.size();
	}
	
	public void setTab(ActionBar.Tab tab) {
		mTab = tab;
	}
	public ActionBar.Tab getTab() {
		return mTab;
	}
}
