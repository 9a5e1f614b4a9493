package com.dorvitor.android.tools;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Cache of the typefaces loaded from the assets: each font file is loaded
 * once.
 */
public class Typefaces {

	private static final Map<String, Typeface> mCache = new HashMap<String, Typeface>();

	/**
	 * @param ctx
	 * @param assetPath
	 *            path of the font in the assets
	 * @return the typeface
	 */
	public static Typeface get(Context ctx, String assetPath) {
		synchronized (mCache) {
			Typeface t = mCache.get(assetPath);
			if (t == null) {
				t = Typeface.createFromAsset(ctx.getAssets(), assetPath);
				mCache.put(assetPath, t);
			}
			return t;
		}
	}
}
