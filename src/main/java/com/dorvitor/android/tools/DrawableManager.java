package com.dorvitor.android.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Downloads an image without blocking UI thread, add it to its caches (in
 * memory and file) and sets it to the associated {@link ImageView}. Implements
 * LRU and disk cache.
 * 
 */
public class DrawableManager {
    /*
     * Singleton definition
     */
    private static DrawableManager INSTANCE;

    /** Thread number */
    private int threadNum = 0;
    /**
     * Keyed by URL plus requested size. The disk cache is keyed by the URL hash alone, so it holds
     * one unscaled image shared by all sizes.
     */
    private final LruCache<String, Bitmap> lruCache;
    private final BitmapDiskLruCache diskCache;
    private final ExecutorService executor;
    private final Bitmap placeholderBitmap;
    private final Handler handler;
    private final Context context;
    private final HttpClient httpClient;

    private DrawableManager(Context ctx) {

        // Get memory class of this device, exceeding this amount will throw an
        // OutOfMemory exception.
        final int memClass = ((ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = 1024 * 1024 * memClass / 8;

        // Sized in bytes. With a memory class of 64, the limit is 64 MB / 8 = 8,388,608 bytes.
        lruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The cache size will be measured in bytes rather than number
                // of items.
                Bitmap.Config config = value.getConfig();
                // Bytes per pixel by config. Any other config, including null, counts as 4. A
                // 100x100 ARGB_8888 bitmap counts as 40,000 bytes.
                int bytesPerPixel = 1;
                if (config == Bitmap.Config.ALPHA_8) {
                    bytesPerPixel = 1;
                } else if (config == Bitmap.Config.ARGB_4444
                        || config == Bitmap.Config.RGB_565) {
                    bytesPerPixel = 2;
                } else {
                    bytesPerPixel = 4;
                }
                return (bytesPerPixel * value.getWidth() * value.getHeight());
            }
        };

        diskCache = new BitmapDiskLruCache(ctx);

        // Executor is used to run the fetch task with thread number = number of
        // cores
        executor = Executors.newFixedThreadPool(Tools.getNumCores(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        // Threads are named DrawableManager-0, -1 and so on, in creation order.
                        // Minimum priority keeps downloads behind the UI thread.
                        Thread t = new Thread(r, "DrawableManager-" + threadNum++);
                        t.setPriority(Thread.MIN_PRIORITY);
                        return t;
                    }
                });

        // Placeholder bitmap preventing the imageView from collapsing when we
        // use setWrapContent on it. Could be located in res ...
        placeholderBitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);

        context = ctx;
        // A Handler binds to the looper of the thread that creates it. The first getInstance call
        // must therefore run on the UI thread for results to be posted there.
        handler = new Handler();

        // Http client needed for Internet access
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        HttpParams params = new BasicHttpParams();
        // Both connect and read time out after 5000 ms. A timeout reaches fetchBitmap as an
        // IOException.
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        HttpConnectionParams.setSoTimeout(params, 5000);

        // A thread-safe manager is used because the executor threads share this one client and
        // fetch at the same time.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        httpClient = new DefaultHttpClient(cm, params);
    }

    /**
     * @param ctx
     *            App's context
     * @return The instance
     */
    public static DrawableManager getInstance(Context ctx) {
        // Not synchronized. The context of the first call is kept for the singleton's lifetime,
        // and later contexts are ignored.
        if (INSTANCE == null) {
            INSTANCE = new DrawableManager(ctx);
        }
        return INSTANCE;
    }

    /**
     * Download and put the image in both caches and set it to the associated
     * {@link ImageView}
     * 
     * @param urlString
     *            Url of the image
     * @param imageView
     *            View in which we put the image
     * @param height
     *            Image expected height
     * @param width
     *            Image expected width
     */
    public void fetchBitmapOnThread(final String urlString,
            final ImageView imageView, final int width, final int height) {

        // The size is part of the key, so one URL shown at two sizes caches two bitmaps in memory.
        final String key = urlString + "_" + width + "_" + height;

        synchronized (imageView) {
            // The tag marks the latest request for this view. A reused view gets a new key, and
            // older downloads no longer match it.
            imageView.setTag(key);
        }

        final Bitmap bitmap = getBitmapFromMemCache(key);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // The placeholder keeps the view from collapsing until the download posts its result.
            imageView.setImageBitmap(placeholderBitmap);

            executor.submit(new Runnable() {
                @Override
                public void run() {

                    final Bitmap bitmap = fetchBitmap(urlString, key, width, height);

                    synchronized (handler) {
                        final boolean didPost = handler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (imageView) {
                                    // This is a reference comparison. Only the exact String built
                                    // by this call matches, so even a later request for the same
                                    // URL and size supersedes this one.
                                    if (imageView.getTag() == key) {
                                        setImageBitmapWithFade(imageView, bitmap);
                                    }
                                }
                            }
                        });
                        ALog.d(this, "Did post ? " + didPost);
                    }

                }
            });

        }
    }

    /**
     * The parameters are, in order: the URL, the memory key, then width and height as Integers.
     */
    class BitmapFetcherTask extends AsyncTask<Object, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Object... params) {
            String urlString = (String) params[0];
            String key = (String) params[1];
            int width = (Integer) params[2];
            int height = (Integer) params[3];

            return fetchBitmap(urlString, key, width, height);
        }

    }

    private Bitmap fetchBitmap(String urlString, String key, int width, int height) {

        Bitmap bitmap = lruCache.get(key);
        if (bitmap == null) {
            // not in the memory cache
            Log.d(getClass().getSimpleName(), "image url:" + urlString);
            try {
                synchronized (this) {
                    // Synchronized on this manager so executor threads do not read and write the
                    // disk cache at the same time. The lookup also blocks until the disk cache has
                    // opened.
                    bitmap = diskCache.getBitmapFromDiskCache(Tools.md5(urlString));
                }
                if (bitmap == null) {
                    // not in the file cache
                    InputStream is = fetch(urlString);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inDither = true;
                    try {
                        bitmap = BitmapFactory.decodeStream(is, null, opts);
                    } finally {
                        is.close();
                    }
                    // The full-size decoded image is stored before resizing, so the disk copy does
                    // not depend on the requested size.
                    Log.d(getClass().getSimpleName(), "storing image to cache");
                    synchronized (this) {
                        diskCache.put(Tools.md5(urlString), bitmap);
                    }
                } else {
                    Log.d(getClass().getSimpleName(), "image restored from cache");
                }

                if (bitmap != null) {
                    // Resize the bitmap if needed;
                    float ratioX = (float) width / (float) bitmap.getWidth();
                    float ratioY = (float) height / (float) bitmap.getHeight();
                    float ratio = Math.min(ratioX, ratioY);
                    int newWidth = (int) (bitmap.getWidth() * ratio);
                    int newHeight = (int) (bitmap.getHeight() * ratio);

                    // A size of 0 or less (wrap_content, match_parent) gives no ratio: no resize
                    if (ratio > 0 && (newWidth != bitmap.getWidth())
                            && (newHeight != bitmap.getHeight())) {
                        Bitmap newBitmap;
                        newBitmap = Bitmap.createScaledBitmap(bitmap,
                                newWidth, newHeight, true);
                        // A downloaded original has already been written to disk above. Only the
                        // scaled copy goes into the memory cache.
                        bitmap.recycle();
                        bitmap = newBitmap;
                    }
                    addBitmapToMemoryCache(key, bitmap);
                }

            } catch (final MalformedURLException e) {
                Log.e(getClass().getSimpleName(), "fetchDrawable failed", e);
                // A failed fetch yields null, and that null is still posted to the view.
                bitmap = null;
            } catch (final IOException e) {
                Log.e(getClass().getSimpleName(), "fetchDrawable failed", e);
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * Download and put the image in both caches and set it to the associated
     * {@link ImageView}
     * 
     * @param urlString
     *            Url of the image
     * @param imageView
     *            View in which we put the image
     */
    public void fetchBitmapOnThread(final String urlString,
            final ImageView imageView) {
        // The view must have layout params. Their declared width and height become both the key
        // and the target size; wrap_content or match_parent (negative) leaves the image unscaled.
        final int width = imageView.getLayoutParams().width;
        final int height = imageView.getLayoutParams().height;

        final String key = urlString + "_" + width + "_" + height;

        synchronized (imageView) {
            imageView.setTag(key);
        }

        final Bitmap bitmap = getBitmapFromMemCache(key);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);

        } else {
            imageView.setImageBitmap(placeholderBitmap);

            executor.submit(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = fetchBitmap(urlString, key, width, height);

                    synchronized (handler) {
                        final boolean didPost = handler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (imageView) {
                                    if (imageView.getTag() == key) {
                                        setImageBitmapWithFade(imageView,
                                                bitmap);
                                    }
                                }
                            }
                        });
                        ALog.d(this, "Did post ? " + didPost);
                    }
                }
            });

        }
    }

    /**
     * Get the image from network
     * 
     * @param address
     *            Url of the image
     * @return The stream of the image content
     * @throws MalformedURLException
     * @throws IOException
     */
    private InputStream fetch(String address) throws MalformedURLException,
            IOException {
        HttpGet request = new HttpGet(address);
        HttpResponse response = httpClient.execute(request);
        // Returns the response body stream unread. The caller decodes it and closes it.
        return response.getEntity().getContent();
    }

    /**
     * Fade and set the bitmap to the {@link ImageView}
     * 
     * @param imageView
     *            The {@link ImageView} to set the bitmap in
     * @param bitmap
     *            The bitmap
     */
    public void setImageBitmapWithFade(ImageView imageView,
            final Bitmap bitmap) {
        Drawable currentDrawable = imageView.getDrawable();
        // Cross-fades from the current drawable over 250 ms. If the view has no drawable, the
        // bitmap is set directly.
        if (currentDrawable != null) {
            final Drawable[] arrayDrawable = new Drawable[2];
            arrayDrawable[0] = currentDrawable;
            arrayDrawable[1] = new BitmapDrawable(context.getResources(), bitmap);
            final TransitionDrawable transitionDrawable = new TransitionDrawable(
                    arrayDrawable);
            transitionDrawable.setCrossFadeEnabled(true);
            imageView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(250);

        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Fade and set the {@link Drawable} to the {@link ImageView}
     * 
     * @param imageView
     *            {@link ImageView} to set the {@link Drawable} to
     * @param drawable
     *            The {@link Drawable}
     */
    public static void setImageDrawableWithFade(ImageView imageView,
            final Drawable drawable) {
        Drawable currentDrawable = imageView.getDrawable();
        if (currentDrawable != null) {
            final Drawable[] arrayDrawable = new Drawable[2];
            arrayDrawable[0] = currentDrawable;
            arrayDrawable[1] = drawable;
            final TransitionDrawable transitionDrawable = new TransitionDrawable(
                    arrayDrawable);
            transitionDrawable.setCrossFadeEnabled(true);
            imageView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(250);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * Add a bitmap to the LruCache
     * 
     * @param key
     *            The key identifying the bitmap
     * @param bitmap
     *            The bitmap
     */
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry for the key is kept, so the first bitmap stored wins.
        if (getBitmapFromMemCache(key) == null) {
            lruCache.put(key, bitmap);
        }
    }

    /**
     * Get an image from the LruCache
     * 
     * @param key
     *            The key
     * @return The bitmap
     */
    private Bitmap getBitmapFromMemCache(String key) {
        return lruCache.get(key);
    }
}
