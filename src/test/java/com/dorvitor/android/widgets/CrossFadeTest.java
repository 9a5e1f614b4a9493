/*
 * Sets three bitmaps in turn on each of the two TransitioningImage views. It then checks that the
 * drawable left is a TransitionDrawable from the second image to the third, so each change fades
 * from the image set just before it.
 */
package com.dorvitor.android.widgets;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

/** The cross-fading image view and button. */
@RunWith(RobolectricTestRunner.class)
public class CrossFadeTest {

	@Test
	public void eachChangeFadesFromTheImageShownLast() {
		Context c = RuntimeEnvironment.getApplication();
		for (TransitioningImage v : new TransitioningImage[] { new CrossFadeImageView(c), new CrossFadeImageButton(c) }) {
			Bitmap[] images = new Bitmap[3];
			for (int i = 0; i < images.length; i++) {
				images[i] = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
				v.changeImageWith(images[i]);
			}
			// Layer 0 is where the fade starts and layer 1 where it ends.
			TransitionDrawable last = (TransitionDrawable) ((ImageView) v).getDrawable();
			assertSame(images[1], ((BitmapDrawable) last.getDrawable(0)).getBitmap());
			assertSame(images[2], ((BitmapDrawable) last.getDrawable(1)).getBitmap());
		}
	}
}
