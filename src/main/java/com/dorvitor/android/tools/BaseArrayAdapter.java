package com.dorvitor.android.tools;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.dorvitor.android.widgets.ProgressBarManager;

/**
 * Base class for ArrayAdapter that automatically implements
 * {@link ProgressBarManager} if the context is an instance of
 * {@link ProgressBarManager}
 * 
 * @param <T>
 *            Type stored by the ArrayAdapter
 */
public abstract class BaseArrayAdapter<T> extends ArrayAdapter<T> {

	protected Activity mCtx;

	public BaseArrayAdapter(Activity ctx) {
		// Resource id 0 leaves nothing for the inherited view inflation to use, so subclasses
		// build their own rows in getView.
		super(ctx, 0);
		mCtx = ctx;
	}

	/**
	 * Sets the context
	 * 
	 * @param ctx
	 */
	public void setContext(Activity ctx) {
		mCtx = ctx;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#notifyDataSetChanged()
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Every data change is treated as the end of loading, so each notify stops the Activity's
		// progress bar.
		if (mCtx instanceof ProgressBarManager)
			((ProgressBarManager) mCtx).stopProgressBar();
	}
}
