/*
 * Fetches images by URL through three layers: the in-memory BitmapManager cache, a file named by
 * the URL's MD5 hash in a per-tag cache folder, and finally the network. getImage tries each layer
 * in turn and gives the first bitmap it finds to the callback. A network fetch runs as an
 * ImageRequest on a background task, which decodes the body, fills both caches and answers through
 * the same callback. Cache hits answer at once on the caller's thread; downloads answer later.
 */
package com.dorvitor.android.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvitor.android.platform.Errno;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.BitmapManager;
import com.dorvitor.android.tools.Storage;
import com.dorvitor.android.tools.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;

public class ImageDownloader {

	private static class ImageRequest extends HttpRequest<Bitmap> {
		protected String mCacheTag;
		protected Context mCtx;

		public ImageRequest(Context ctx, String url, String cacheTag) {
			super(url);
			mCacheTag = cacheTag;
			mCtx = ctx;

		}

		@Override
		protected AnswerObject<Bitmap> onHttpSuccess(HttpResponse httpResponse) throws Exception {
			// Buffers the whole entity in memory before decoding; consumeContent below releases
			// the connection once a bitmap exists.
			BufferedHttpEntity buffer = new BufferedHttpEntity(httpResponse.getEntity());
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDither = true;
			Bitmap image = BitmapFactory.decodeStream(buffer.getContent(), null, opts);
			// Content that is no image is a corrupted answer (-1)
			if (image == null)
				return new AnswerObject<Bitmap>(Errno.ERR_CORRUPTED_DATA, null);
			// Stored under mUrl, the same key getImage looks up first, so later calls for this URL
			// are answered from memory.
			BitmapManager.INSTANCE.putBitmapInCache(mUrl, image);
			buffer.consumeContent();
			// A failed disk write throws out of call(), so the task's result is null and the
			// callback gets a 502, even though the bitmap is already in memory.
			ImageDownloader.writeImageToCache(mCtx, mUrl, mCacheTag, image);
			return new AnswerObject<Bitmap>(Errno.OK, image);
		}
	}

	public static void writeImageToCache(Context ctx, String url, String cacheTag, Bitmap image)
			throws FileNotFoundException, IOException, NoSuchAlgorithmException {
		// The URL's MD5 hash gives a fixed-length filename that contains no path characters.
		String filename = Tools.md5(url);
		final File path = new File(Storage.getCacheFolder(ctx).getPath() + File.separator + cacheTag);
		FileOutputStream f = new FileOutputStream(new File(path, filename));
		// PNG is lossless, so the quality value 90 has no effect on the output.
		image.compress(Bitmap.CompressFormat.PNG, 90, f);
		f.close();
	}

	public static void getImage(Context ctx, String url, String cacheTag, boolean force, HttpRequestCallback<Bitmap> cbk)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		Bitmap bitmap = BitmapManager.INSTANCE.getBitmapFromCache(url);
		if (bitmap != null) {
			cbk.onAnswer(new AnswerObject<Bitmap>(Errno.OK, bitmap));
		} else {
			File image = null;
			try {
				// An IOException here leaves image null, which leads to a download below.
				image = Tools.getFile(ctx, Storage.getCacheSubFolder(ctx, cacheTag).getPath(), Tools.md5(url));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// force skips only the disk copy; a memory hit above is still returned without
			// downloading.
			if (image != null && image.exists() && !force) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inDither = true;
				bitmap = BitmapFactory.decodeFile(image.getPath(), opts);
				// A disk file that fails to decode is downloaded again rather than reported as an
				// error.
				if (bitmap != null) {
					BitmapManager.INSTANCE.putBitmapInCache(url, bitmap);
					cbk.onAnswer(new AnswerObject<Bitmap>(Errno.OK, bitmap));
				} else {
					ALog.d("getImage", "Bitmap decode error, downloading " + url);
					NetworkManager.submitRequest(new ImageRequest(ctx, url, cacheTag), cbk, ctx);
				}

			} else {
				ALog.d("getImage", "Image does not exist, downloading " + url);
				NetworkManager.submitRequest(new ImageRequest(ctx, url, cacheTag), cbk, ctx);
			}
		}
	}

}
