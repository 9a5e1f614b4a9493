/*
 * Checks two things: BitmapDiskLruCache stores bitmaps and scales them down when read at a
 * requested size, and DrawableManager fills a wrap-content ImageView with the backend's image
 * through a cross-fade. Through AppTest the stub backend serves the image, and native graphics
 * give the bitmaps real pixels.
 */
package com.dorvitor.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvitor.g20.AppTest;
import com.dorvitor.stubs.backend.Backend;

/** The images' disk cache and the download of a view's image (the backend serves the image). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCachesTest extends AppTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void aStoredBitmapIsReadBackResized() throws Exception {
		BitmapDiskLruCache cache = new BitmapDiskLruCache(app);
		assertNull(cache.getBitmapFromDiskCache("k"));
		cache.put("k", Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
		// Asked for at least 10×10, the 40×20 bitmap comes back 20 wide, halved once, which leaves
		// its height at the requested 10.
		assertEquals(20, cache.getBitmapFromDiskCache("k", 10, 10).getWidth());
	}

	@Test
	public void aWrapContentViewGetsItsImage() throws Exception {
		ImageView v = new ImageView(app);
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		DrawableManager.getInstance(app).fetchBitmapOnThread("http://localhost:" + Backend.configuredPort() + "/img/products/1.jpg", v);
		// waitFor keeps running the main looper while the download thread works; the
		// TransitionDrawable appears only once the fetched bitmap is set.
		waitFor(() -> v.getDrawable() instanceof TransitionDrawable);
		// the backend's 64 px image, at its own size
		assertEquals(64, ((BitmapDrawable) ((TransitionDrawable) v.getDrawable()).getDrawable(1)).getBitmap().getWidth());
	}
}
