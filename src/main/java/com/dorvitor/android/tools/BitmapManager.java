package com.dorvitor.android.tools;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Tools used to store and retrieve bitmap from cache. May be useful if we don't want
 * to write any file on the device. 
 * 
 */
public enum BitmapManager {
    /*
     * Singleton definition
     */
    INSTANCE;

    /** Cache */
    private final Map<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

    /**
     * Get the cached bitmap from an Url.
     * 
     * @param url
     * @return The bitmap if it was cached or null
     */
    public Bitmap getBitmapFromCache(String url) {
    	// Keys are MD5 hashes of the URL, so equal URLs share one entry.
    	String s = Tools.md5(url);
        if (cache.containsKey(s))
            return cache.get(s).get();
        return null;
    }

    /**
     * Put a bitmap in cache
     * 
     * @param url
     *            Url identifying the bitmap
     * @param img
     *            The bitmap
     */
    public void putBitmapInCache(String url, Bitmap img) {
    	String s = Tools.md5(url);
        cache.put(s, new SoftReference<Bitmap>(img));
    }

    /**
     * Clears the cache
     */
    public void clearCache() {
        cache.clear();
    }
}
