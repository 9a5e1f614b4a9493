/*
 * Gives a random UUID string that lasts across runs, kept in a file in the app's files directory.
 * The first call writes the file if it is absent, then reads it back. The id and the file it came
 * from are cached statically, so later calls with the same directory skip the disk, and an
 * IOException comes out wrapped in a RuntimeException.
 */
package com.dorvitor.android.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import android.content.Context;

/**
 * Identifier of this installation: made once, kept in a file of the
 * application's private storage.
 */
public class Installation {

	private static final String INSTALLATION = "INSTALLATION";

	private static String sID = null;
	private static File sFile = null;

	/**
	 * @param ctx
	 * @return the installation id
	 */
	public static synchronized String id(Context ctx) {
		File file = new File(ctx.getFilesDir(), INSTALLATION);
		// Comparing the file as well means a context with a different files directory rereads from
		// disk instead of getting the cached id.
		if (sID == null || !file.equals(sFile)) {
			try {
				if (!file.exists())
					writeInstallationFile(file);
				sID = readInstallationFile(file);
				sFile = file;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File file) throws IOException {
		RandomAccessFile f = new RandomAccessFile(file, "r");
		try {
			// Reads the whole file; the int cast holds for a 36-character UUID string.
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			return new String(bytes, "UTF-8");
		} finally {
			f.close();
		}
	}

	private static void writeInstallationFile(File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
