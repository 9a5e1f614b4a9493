package com.dorvitor.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Button that cross-fades to each new bitmap; fades default to 400 ms.
 */
public class CrossFadeImageButton extends ImageButton implements TransitioningImage {
	protected int mFadeDuration = 400;
	
	/** Create a new CrossFadeImageButton with the given context. */
	public CrossFadeImageButton(Context context) {
		super(context);
	}

	/** Create a new CrossFadeImageButton from an XML layout. */
	public CrossFadeImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Create a new CrossFadeImageButton from an XML layout. */
	public CrossFadeImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setFadeDuration(int fadeDuration) {
		mFadeDuration = fadeDuration;
	}

	@Override
	public void changeImageWith(Bitmap image) {
		// The image must not be null. When nothing is shown yet, a blank ALPHA_8 bitmap of the
		// same size gives the transition a first layer to fade from.
		if(getDrawable() == null) {
			setImageBitmap(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ALPHA_8));
		}
		BitmapDrawable newImage = new BitmapDrawable(getResources(), image);
		
		if(!newImage.equals(getDrawable())) {
			// An earlier transition gives only the image it ends on, so transitions don't nest
			Drawable shown = getDrawable() instanceof TransitionDrawable
					? ((TransitionDrawable) getDrawable()).getDrawable(1) : getDrawable();
			TransitionDrawable fading = new TransitionDrawable(new Drawable[] {
					shown, newImage });
	
			// Cross-fade makes the old layer fade out as the new one fades in, instead of drawing
			// the new layer over it.
			fading.setCrossFadeEnabled(true);
	
			setImageDrawable(fading);
			fading.startTransition(mFadeDuration);
		}		
	}
	
	@Override
	public void changeImageIdWith(int resId) {
		// A resource id of 0 clears the image.
		if(resId != 0) {
			setImageResource(resId);
		}
		else {
			setImageBitmap(null);
		}
	}
}
