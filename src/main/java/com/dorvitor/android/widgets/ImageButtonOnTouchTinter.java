/*
 * Touch listener that desaturates an image view's drawable while a finger is down, and restores it
 * on release or cancel. It returns false, so the view's own touch and click handling still runs.
 */
package com.dorvitor.android.widgets;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageButtonOnTouchTinter implements View.OnTouchListener {

	/**
	 * pView must be an ImageView holding a drawable, or the cast or the filter call throws.
	 */
	private void tint(View pView) {    	
		ColorMatrix matrix = new ColorMatrix();
		// 0.25 keeps a quarter of the colour saturation, where 0 would be fully grey and 1 would
		// leave the image unchanged.
		matrix.setSaturation(0.25f);
		
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		
		((ImageView)pView).getDrawable().setColorFilter(filter);
		// The filter is set on the drawable rather than the view, so the view is invalidated to
		// make it redraw.
		pView.invalidate();        
	}

	private void untint(View pView) {
		((ImageView)pView).getDrawable().clearColorFilter();
		pView.invalidate();
	} 
	
	@Override
	public boolean onTouch(View pView, MotionEvent pEvent) {
	    if(pEvent.getAction() == MotionEvent.ACTION_DOWN) {
	    	tint(pView);
	    }
	    else if(pEvent.getAction() == MotionEvent.ACTION_UP || pEvent.getAction() == MotionEvent.ACTION_CANCEL) {
		    untint(pView);
	    }
		return false;
	}
}
