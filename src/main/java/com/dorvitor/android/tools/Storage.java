package com.dorvitor.android.tools;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Class that hold the general logic between device write accessibility
 */
public class Storage {


	public static File getCacheFolder(final Context context) {
		final String state = Environment.getExternalStorageState();

		boolean mExternalStorageWriteable;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			mExternalStorageWriteable = false;
		}

		File folder;
		if (mExternalStorageWriteable) {
			folder = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "Android" + File.separator + "data"
					+ File.separator + context.getPackageName()
					+ File.separator + "cache");
			folder.mkdirs();
		} else {
			// device internal storage as fallback
			folder = context.getCacheDir();
		}

		return folder;
	}

	public static File getCacheSubFolder(final Context context,
			final String subFolderPath) {
		final File root = getCacheFolder(context);
		final File subFolder = new File(root, subFolderPath);
		subFolder.mkdirs();
		return subFolder;
	}

}
