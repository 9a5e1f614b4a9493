package com.dorvitor.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.HashMap;

public class CrossFadeImageView extends ImageView implements TransitioningImage {
	/**
	 * Blank placeholders are shared by all instances and keyed by size. For example, a 120x80
	 * image uses the key "120#80". Entries are never removed.
	 */
	private static HashMap<String, Bitmap> mBlankImageCache = new HashMap<String, Bitmap>();
	/**
	 * Fade length in milliseconds, as passed to startTransition.
	 */
	protected int mFadeDuration = 50;
    protected TransitionDrawable mCurTransition = null; 	
	
	/** Create a new CrossFadeImageView with the given context. */
	public CrossFadeImageView(Context context) {
		super(context);
	}

	/** Create a new CrossFadeImageView from an XML layout. */
	public CrossFadeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Create a new CrossFadeImageView from an XML layout. */
	public CrossFadeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setFadeDuration(int fadeDuration) {
		mFadeDuration = fadeDuration;
	}

	@Override
	public void changeImageWith(Bitmap image) {
    	// A null image is ignored and the current drawable stays in place.
    	if(image != null) {
			if(getDrawable() == null) {
				// Blank placeholders are shared per size
				String cacheKey = String.format("%d#%d", image.getWidth(), image.getHeight());
				Bitmap blank = mBlankImageCache.get(cacheKey);
				if(blank == null) {
					blank = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ALPHA_8);
					mBlankImageCache.put(cacheKey, blank);
				}
				setImageBitmap(blank);
			}
			BitmapDrawable newImage = new BitmapDrawable(getResources(), image);
			
			if(!newImage.equals(getDrawable())) {
				// An earlier transition gives only the image it ends on, so transitions don't nest
				Drawable shown = getDrawable() instanceof TransitionDrawable
						? ((TransitionDrawable) getDrawable()).getDrawable(1) : getDrawable();
				TransitionDrawable fading = new TransitionDrawable(new Drawable[] {
						shown, newImage });
		        // Holds the most recent transition started by this view.
		        mCurTransition = fading;		
				fading.setCrossFadeEnabled(true);
		
				setImageDrawable(fading);
				fading.startTransition(mFadeDuration);
			}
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
