/*
 * Contract for showing an empty-state panel with a message, and for hiding it again.
 */
package com.dorvitor.android.widgets;

public interface EmptyPanelDisplayer {
	public void displayEmptyPanel(String pMessage);
	public void hideEmptyPanel();
}
