/*
 * Contract for views that can replace their image either from a Bitmap or from a resource id.
 */
package com.dorvitor.android.widgets;

import android.graphics.Bitmap;

public interface TransitioningImage {
	public void changeImageWith(Bitmap image);
	public void changeImageIdWith(int resId);
}
