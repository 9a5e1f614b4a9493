package com.dorvitor.android.tools;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;

import com.dorvitor.android.widgets.ProgressBarManager;

/**
 * Base class for list adapters holding their items in a list, that
 * automatically implements {@link ProgressBarManager} if the context is an
 * instance of {@link ProgressBarManager}
 * 
 * @param <T>
 *            Type stored by the adapter
 */
public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {

	protected Activity mCtx;

	protected List<T> mItems = new ArrayList<T>();

	public BaseAdapter(Activity ctx) {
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

	/**
	 * Removes every item
	 */
	public void clear() {
		mItems.clear();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.BaseAdapter#notifyDataSetChanged()
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (mCtx instanceof ProgressBarManager)
			((ProgressBarManager) mCtx).stopProgressBar();
	}
}
