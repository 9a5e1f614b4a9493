package com.dorvitor.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.jakewharton.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap caching class using a DiskLruCache
 * 
 */
public class BitmapDiskLruCache {
    /** Cache size */
    private final static int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
    /** Cache sub-folder name */
    private final static String DISK_CACHE_SUBDIR = "thumbnails";

    /** The cache */
    private DiskLruCache mDiskLruCache;
    /** Cache lock */
    private final Object mDiskCacheLock = new Object();
    /** boolean indicating is the cache is starting */
    private boolean mDiskCacheStarting = true;
    /** Activity context */
    private final Context context;

    /**
     * Constructor
     * 
     * @param ctx
     *            Activity context
     */
    public BitmapDiskLruCache(Context ctx) {
        context = ctx;
        File cacheDir = getDiskCacheDir(ctx, DISK_CACHE_SUBDIR);
        // Opening runs off the calling thread. Readers block until the task clears
        // mDiskCacheStarting; writers do not wait.
        new InitDiskCacheTask().execute(cacheDir);
    }

    /**
     * Get the cache directory of the app
     * 
     * @param context
     *            Activity context
     * @param uniqueName
     *            Sub-folder name
     * @return The cache directory
     */
    private static File getDiskCacheDir(Context context, String uniqueName) {
        return Storage.getCacheFolder(context);
    }

    /**
     * Add a bitmap to the cache if it is not already there
     * 
     * @param key
     *            Key identifying the bitmap
     * @param bitmap
     *            The bitmap
     */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        synchronized (mDiskCacheLock) {
            try {
                // While the cache is still opening, or if it failed to open, the field is null and
                // the bitmap is dropped without error. An existing key is never overwritten.
                DiskLruCache.Snapshot snapshot = mDiskLruCache != null ? mDiskLruCache.get(key) : null;
                if (mDiskLruCache != null && snapshot == null) {
                    put(key, bitmap);
                } else if (snapshot != null) {
                    snapshot.close();
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get the Bitmap associated with a key
     * 
     * @param key
     *            The key
     * @return The bitmap
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        synchronized (mDiskCacheLock) {
            // Wait while disk cache is started from background thread
            while (mDiskCacheStarting) {
                try {
                    // An interrupt does not end the wait, because the loop keeps waiting until the
                    // start flag clears. A caller on the UI thread blocks for as long as opening
                    // takes.
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                }
            }
            Bitmap bitmap = null;
            // Null here means opening failed, so every lookup after that returns null.
            if (mDiskLruCache != null) {
                try {
                    bitmap = get(key);
                } catch (final IOException e) {
                }
            }
            return bitmap;
        }
    }

    /**
     * Get the Bitmap associated with a key resizing it
     * 
     * @param key
     *            The key
     * @param waitedHeight
     *            Desired height
     * @param waitedWidth
     *            Desired width
     * @return The bitmap
     */
    public Bitmap getBitmapFromDiskCache(String key, int waitedWidth,
            int waitedHeight) {
        synchronized (mDiskCacheLock) {
            // Wait while disk cache is started from background thread
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                }
            }
            Bitmap bitmap = null;
            if (mDiskLruCache != null) {
                try {
                    bitmap = get(key, waitedWidth, waitedHeight);
                } catch (final IOException e) {
                }
            }
            return bitmap;
        }
    }

    /**
     * Async task used to init the cache
     * 
     */
    class InitDiskCacheTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {
            synchronized (mDiskCacheLock) {
                File cacheDir = params[0];
                try {
                    // App version 1 and one value per entry. Value index 0 is the one read and
                    // written elsewhere. The 10 MB bound evicts least recently used entries.
                    mDiskLruCache = DiskLruCache.open(cacheDir, 1, 1,
                            DISK_CACHE_SIZE);
                } catch (IOException e) {
                    mDiskLruCache = null;
                }
                // once started unlock...
                mDiskCacheStarting = false;
                // Notify ...
                mDiskCacheLock.notifyAll();
            }
            return null;
        }
    }

    /**
     * Get the bitmap associated with a key
     * 
     * @param key
     *            The key
     * @return The bitmap
     * @throws IOException
     */
    private Bitmap get(String key) throws IOException {
        Bitmap bitmap = null;
        if (key != null) {
            DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
            if (snapshot != null) {
                InputStream is = snapshot.getInputStream(0);
                if (is != null) {
                    try {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inDither = true;
                        // Keeps the stored pixel dimensions, with no density scaling on decode.
                        opts.inScaled = false;
                        bitmap = BitmapFactory.decodeStream(is, null, opts);
                    } finally {
                        is.close();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Get the bitmap associated with a key resizing it
     * 
     * @param key
     *            The key
     * @param waitedHeight
     *            Desired height
     * @param waitedWidth
     *            Desired width
     * @return The bitmap
     * @throws IOException
     */
    private Bitmap get(String key, int waitedWidth, int waitedHeight)
            throws IOException {
        Bitmap bitmap = null;
        // Non-positive target sizes return null rather than decoding at full size.
        if (key != null && waitedWidth > 0 && waitedHeight > 0) {
            DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
            if (snapshot != null) {
                InputStream is = snapshot.getInputStream(0);
                if (is != null) {
                    // decode image size
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // This first pass reads only outWidth and outHeight and allocates no pixels.
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(is, null, o);
                    // closing input stream
                    is.close();
                    int scale = 1;
                    int tempWidth = waitedWidth;
                    int tempHeight = waitedHeight;
                    // Each doubling of the target adds one to scale, and the last step is undone
                    // below. Example: 400x300 into 100x100 goes to 200x200 (scale 2), then 400x400
                    // (scale 3). Scale drops back to 2, which decodes at about 200x150.
                    while (o.outWidth > tempWidth || o.outHeight > tempHeight) {
                        tempWidth *= 2;
                        tempHeight *= 2;
                        scale++;
                    }
                    if (scale > 1)
                        scale--;
                    BitmapFactory.Options o2 = new BitmapFactory.Options();
                    o2.inSampleSize = scale;
                    // The snapshot's single stream is closed, so a new snapshot gives the one to decode
                    snapshot = mDiskLruCache.get(key);
                    is = snapshot != null ? snapshot.getInputStream(0) : null;
                    if (is != null) {
                        try {
                            bitmap = BitmapFactory.decodeStream(is, null, o2);
                        } finally {
                            is.close();
                        }
                    }

                }
            }
        }
        return bitmap;
    }

    /**
     * 
     * Add a bitmap to the cache
     * 
     * @param key
     *            Key identifying the bitmap
     * @param bitmap
     *            The bitmap
     * @throws IOException
     */
    public void put(String key, Bitmap bitmap) throws IOException {
        // Uses mDiskLruCache without waiting for it to open, so it must only run once the cache is
        // open.
        if (bitmap != null && key != null) {
            DiskLruCache.Editor editor = mDiskLruCache.edit(key);
            // edit returns null while another edit of the same key is open, and the write is then
            // skipped.
            if (editor != null) {
                OutputStream os = editor.newOutputStream(0);
                if (os != null) {
                    // PNG is lossless, so the quality value 90 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
                    os.close();
                    editor.commit();
                } else {
                    editor.abort();
                }
            }
        }
    }
}
