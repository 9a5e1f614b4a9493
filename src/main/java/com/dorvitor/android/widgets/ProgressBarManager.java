package com.dorvitor.android.widgets;

/**
 * The activity will show a progress bar for each long actions invoked
 */
public interface ProgressBarManager {
	/**
	 * pTitleId is the string resource shown while work runs.
	 */
	public void startProgressBar(int pTitleId);
	public void stopProgressBar();
}
