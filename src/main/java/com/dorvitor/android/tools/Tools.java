package com.dorvitor.android.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dorvitor.android.HasLocationItf;
import com.dorvitor.android.dbpreferences.DBSharedPreferences;
import com.dorvitor.platform.android.R;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class Tools {

	public final static Pattern EMAIL_ADDRESS = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
					+ "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

	public final static Pattern MOBILE_PHONE = Pattern
			.compile("(0|\\+33)(6|7)[0-9]{8}");

	/**
	 * Global value used to set the default color use between activity for the
	 * EditText hint
	 */
	public static int DEFAULT_HINT_COLOR = 0xFFFFFFFF;

	/**
	 * Global value used to count the activities currently running
	 */
	public static int NB_ACTIVE_ACTIVITY = 0;

	/** Age in milliseconds after which a cached file is deleted */
	private static long CACHE_MAX_AGE = 525948766L;
	private static DisplayMetrics metrics = null;

	/**
	 * Get a file from its directory path and its name
	 * 
	 * @param ctx
	 *            Application Context
	 * @param path
	 *            the path of the directory holding the file, relative to the app's files folder
	 *            unless absolute
	 * @param fileName
	 *            name of the file
	 * @return the file
	 * @throws IOException
	 */
	public static File getFile(final Context ctx, final String path,
			final String fileName) throws IOException {
		final File dir = new File(path).isAbsolute() ? new File(path) : new File(ctx.getFilesDir(), path);
		return new File(dir, fileName);
	}

	/**
	 * Save a string in a file on the disk
	 * 
	 * @param ctx
	 *            Application Context
	 * @param path
	 *            the path where to put the file (relative to page root)
	 * @param fileName
	 *            name of the file to write
	 * @param data
	 *            what to write into the file
	 * @throws IOException
	 *             thrown by the system when it comes to save on disk
	 */
	public static void writeToFile(final Context ctx, final String path,
			final String fileName, final String data) throws IOException {
		final File dataFile = getFile(ctx, path, fileName);
		dataFile.getParentFile().mkdirs();
		final PrintWriter pw = new PrintWriter(dataFile);
		pw.print(data);
		pw.close();
		if (pw.checkError())
			throw new IOException("Problem on writing: " + path + "/" + fileName);
	}

	/**
	 * read a string from file on the disk
	 * 
	 * @param ctx
	 *            Application Context
	 * @param path
	 *            the path where the file is (relative to page root)
	 * @param fileName
	 *            name of the file to read
	 * @throws IOException
	 *             thrown by the system when it comes to read on disk
	 */
	public static String readFromFile(final Context ctx, final String path,
			final String fileName) throws IOException {
		final StringBuilder text = new StringBuilder();
		final File file = getFile(ctx, path, fileName);
		final BufferedReader br = new BufferedReader(new FileReader(file));
		String line;
		while ((line = br.readLine()) != null) {
			text.append(line);
			text.append('\n');
		}
		br.close();
		return text.toString();
	}

	/**
	 * read a text file send by its ressources ID
	 * 
	 * @param context
	 *            application context
	 * @param ressourceId
	 *            the resource id to the text file
	 * @return null if an error happens or the text file as a string otherwise
	 */
	public static String readRawTextFile(final Context context,
			final int ressourceId) {
		final InputStream is = context.getResources()
				.openRawResource(ressourceId);
		final InputStreamReader isr = new InputStreamReader(is);
		final BufferedReader br = new BufferedReader(isr);
		final StringBuilder builder = new StringBuilder();
		String line;

		String res = null;
		try {
			while ((line = br.readLine()) != null) {
				builder.append(line);
			}
			res = builder.toString();
		} catch (final IOException e) {

		} finally {
			try {
				br.close();
			} catch (final IOException e) {
			}
		}
		return res;

	}

	/**
	 * Removes all the files in a dir if too old
	 * 
	 * @param ctx
	 * @param path
	 */
	public static void cleanDirIfTooOld(final Context ctx, final String path) {
		ALog.d("Tools", "clean cache dir : " + path);
		final File sd = Environment.getExternalStorageDirectory();
		File dir;
		if (sd.canWrite())
			dir = new File(sd, path);
		else
			dir = new File(ctx.getFilesDir(), path);

		if (dir != null) {
			final long today = new Date().getTime();
			final File[] fileList = dir.listFiles();
			if (fileList != null)
				for (final File f : fileList) {
					if (f.isDirectory())
						cleanDirIfTooOld(ctx, path + File.separator + f.getName());
					else {
						if (today - f.lastModified() > CACHE_MAX_AGE)
							f.delete();
					}
				}
		}
	}

	/**
	 * Delete a file
	 * 
	 * @param ctx
	 * @param path
	 * @param file
	 * @throws IOException
	 */
	public static void deleteFile(final Context ctx, final String path,
			final String file) throws IOException {

		final File f = getFile(ctx, path, file);
		f.delete();
	}

	/**
	 * Delete a directory
	 * 
	 * @param dir
	 * @return
	 */
	public static boolean deleteDir(final File dir) {
		if (dir.isDirectory()) {
			final String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				final boolean success = deleteDir(new File(dir, children[i]));
				if (!success)
					return false;
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Delete a directory
	 * 
	 * @param ctx
	 * @param path
	 */
	public static void deleteDir(final Context ctx, final String path) {

		final File sd = Environment.getExternalStorageDirectory();
		File dir;
		if (sd.canWrite())
			dir = new File(sd, path);
		else
			dir = new File(ctx.getFilesDir(), path);

		if (dir != null) {
			deleteDir(dir);
		}
	}

	/**
	 * Search a value in an array
	 * 
	 * @param array
	 *            the array of values/constants to search for
	 * @param value
	 *            the value to be found in the array
	 * @return -1 if not found, the index of the value in the array otherwise
	 */
	public static int findInArray(final int[] array, final int value) {
		int res = 0;
		for (final int v : array) {
			if (v == value)
				return res;
			res++;
		}
		return -1;
	}

	/**
	 * Get the type of the current device density
	 * 
	 * @param context
	 * @return "ldpi", "mdpi", "hdpi", "xhdpi"
	 */
	public static String getScreenDensity(final Context context) {
		final DisplayMetrics metrics = new DisplayMetrics();

		String r = "hdpi";
		if (context instanceof Activity) {
			final Activity activity = (Activity) context;
			activity.getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);

			if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW)
				r = "ldpi";
			else if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM)
				r = "mdpi";
			else if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH)
				r = "hdpi";
			else
				r = "xhdpi";
		}
		return r;
	}

	public static DisplayMetrics getScreenResolution(final Context context) {
		if (metrics == null)
			metrics = new DisplayMetrics();
		// Read again at each call, as a rotation changes them
		final Activity activity = (Activity) context;
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		return metrics;
	}

	public static void setActionBarRepeatBackground(final ActionBar actionBar,
			final Activity activity, final int repeatableId) {
		final BitmapDrawable background = new BitmapDrawable(activity
				.getResources(), BitmapFactory.decodeResource(
				activity.getResources(), repeatableId));
		background.setTileModeX(Shader.TileMode.REPEAT);
		actionBar.setBackgroundDrawable(background);
	}

	/**
	 * force the keyboard to be displayed
	 * 
	 * @param ctx
	 */
	public static void showKeyboard(final Context ctx) {
		((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE))
				.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * force the keyboard to be hidden from screen
	 * 
	 * @param ctx
	 *            the current context
	 * @param singleedittext
	 *            the single line edittext that is focused
	 */
	public static void hideKeyboard(final Context ctx,
			final EditText singleedittext) {
		final InputMethodManager imm = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(singleedittext.getApplicationWindowToken(),
				0);
	}

	public static void setDistanceOf(final HasLocationItf item,
			final LocationInfo loc) {
		final float[] results = new float[1];
		Location.distanceBetween(loc.lastLat, loc.lastLong, item.getLatitude(),
				item.getLongitude(), results);

		item.setDistance(results[0]);
	}

	/**
	 * check if an email is valid (format)
	 * 
	 * @param email
	 *            the email to check
	 * @return true if valid, false otherwise
	 */
	public static boolean isEmailValid(final CharSequence email) {
		return EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isMobilePhoneValid(final CharSequence phone) {
		return MOBILE_PHONE.matcher(phone).matches();
	}

	/**
	 * Gives the MD5 hash from a string (auth token)
	 * 
	 * @param s
	 * @return
	 */
	public static String md5(final String s) {
		if (s == null)
			return "";
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			final byte messageDigest[] = digest.digest();

			// Create Hex String
			final StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				if (h.length() == 1)
					hexString.append('0');
				hexString.append(h);
			}
			return hexString.toString();

		} catch (final NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Generates the auth token from a login and a password
	 * 
	 * @param ctx
	 * @param login
	 * @param md5pwd
	 * @return
	 */
	public static String genAuthToken(final Context ctx, final String login,
			final String md5pwd) {
		final String authToken = md5(String.format("%s#%s#%s", login.trim(),
				md5pwd, Installation.id(ctx)));

		DBSharedPreferences.getInstance(ctx).putString("AUTH_TOKEN", authToken);

		ALog.d("Tools", "gen authtoken");

		return authToken;
	}

	public static String getAuthToken(final Context ctx) {
		final String authToken = DBSharedPreferences.getInstance(ctx)
				.getString("AUTH_TOKEN", "");

		ALog.d("Tools", "get authtoken");

		return authToken;
	}

	/**
	 * Clear the authtoken from the shared preferences of the device Called from
	 * the user manager when the user logs out
	 * 
	 * @param ctx
	 */
	public static void clearAuthToken(final Context ctx) {
		DBSharedPreferences.getInstance(ctx).putString("AUTH_TOKEN", null);
	}

	/**
	 * Get the string value of a custom Manifest application meta-data
	 * 
	 * @param ctx
	 * @param tokenName
	 * @return
	 */
	public static String getMetaData(final Context ctx, final String tokenName) {
		ApplicationInfo appInfo = null;
		try {
			appInfo = ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA);
		} catch (final PackageManager.NameNotFoundException e) {
		}
		final Bundle bundle = appInfo.metaData;
		return bundle.getString(tokenName);
	}

	public static void resizePopupContainer(final RelativeLayout popup) {

		final int maxW = 600;
		final int maxH = 710;
		int w = (int) (metrics.widthPixels * 0.9);
		int h = (int) (metrics.heightPixels * 0.75);
		if (w > maxW)
			w = maxW;
		if (h > maxH)
			h = maxH;

		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popup
				.getLayoutParams();
		params.width = w;
		params.height = h;
		popup.setLayoutParams(params);
	}

	public static void getDirectionTo(final Context ctx,
			final HasLocationItf locationItem) {
		final LocationInfo curLoc = LocationTools
				.getLastKnownLocation(ctx);

		if (locationItem != null && curLoc != null) {

			String url = "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f";
			url = String.format(Locale.ENGLISH, url, curLoc.lastLat,
					curLoc.lastLong, locationItem.getLatitude(),
					locationItem.getLongitude());
			ALog.d("Direction", "direction : " + url);
			final Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(url));
			intent.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");
			ctx.startActivity(intent);
		}
	}

	public static void cleanDrawables(final View parent) {
		ALog.d("Tools", "cleaning Drawables");
		unbindDrawables(parent);
		System.gc();
	}

	public static void unbindDrawables(final View view) {

		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	public static int modulo(final int x, final int mod) {
		int t;
		if (x >= 0)
			t = x % mod;
		else {
			t = -x % mod;
			t = mod - t;
			if (t == mod)
				t = 0;
		}

		return t;
	}

	/**
	 * Converts a numeric string (only numbers) to an EAN13 Manage only 12
	 * and 13 digit codes
	 * 
	 * @param ean
	 * @return
	 */
	public static String convertNumericStringToEAN(final String ean) {
		String res = null;

		
		
		try{
			new BigInteger(ean);
		}catch(NumberFormatException nfe){
			
				return res;
		}
		
		final StringBuilder workBuilder = new StringBuilder(ean);
		short eanchecksum = -1;

		// So we got 13 digit, we separate checksum from 12 first digit to
		// recalculate it
		if (ean.length() == 13) {
			eanchecksum = Tools.shortVal(ean.charAt(12));
			workBuilder.setLength(12);
		}
		// 12 digits, missing checksum, we recalculate
		if (workBuilder.length() != 12)
			return res;

		int evenchecksum = 0;

		for (int i = workBuilder.length() - 1; i >= 0; i -= 2) {
			// add even position value
			final int singleNum = Tools.shortVal(workBuilder.charAt(i));
			evenchecksum += singleNum;
		}
		evenchecksum *= 3;

		int oddchecksum = 0;
		for (int i = workBuilder.length() - 2; i >= 0; i -= 2) {
			// add odd position value
			final int singleNum = Tools.shortVal(workBuilder.charAt(i));
			oddchecksum += singleNum;
		}

		final int finalChecksum = Tools.modulo(10 - (evenchecksum + oddchecksum),
				10);

		if (eanchecksum != -1 && eanchecksum != finalChecksum)
			return res;
		workBuilder.append(finalChecksum);

		final StringBuilder convertedBuilder = new StringBuilder();
		final short isoval0 = Tools.shortVal(workBuilder.charAt(0));
		convertedBuilder.append(isoval0);
		final short isoval1 = Tools.shortVal(workBuilder.charAt(1));
		convertedBuilder.append((char) (isoval1 + 'A'));

		for (int i = 2; i <= 6; i++) {
			boolean tableA = false;
			switch (i) {
			case 2:
				if (isoval0 >= 0 && isoval0 <= 3) {
					tableA = true;
				}
				break;
			case 3:
				if (isoval0 == 0 || isoval0 == 4 || isoval0 == 7
						|| isoval0 == 8)
					tableA = true;
				break;
			case 4:
				if (isoval0 == 0 || isoval0 == 1 || isoval0 == 4
						|| isoval0 == 5 || isoval0 == 9)
					tableA = true;
				break;
			case 5:
				if (isoval0 == 0 || isoval0 == 2 || isoval0 == 5
						|| isoval0 == 6 || isoval0 == 7) {
					tableA = true;
				}
				break;
			case 6:
				if (isoval0 == 0 || isoval0 == 3 || isoval0 == 6
						|| isoval0 == 8 || isoval0 == 9) {
					tableA = true;
				}
				break;
			}

			if (tableA)
				convertedBuilder.append((char) (Tools
						.shortVal(workBuilder.charAt(i)) + 'A'));
			else
				convertedBuilder.append((char) (Tools
						.shortVal(workBuilder.charAt(i)) + 'K'));

		}
		convertedBuilder.append('*');

		// for the second group of digits, just offset char value from basic
		// ascii logic
		for (int i = 7; i <= 12; i++) {
			final short isocode = Tools.shortVal(workBuilder.charAt(i));
			convertedBuilder.append((char) (isocode + 'a'));
		}
		convertedBuilder.append('+');
		res = convertedBuilder.toString();

		return res;
	}

	/**
	 * Get Value of a char if it is a number
	 * 
	 * @param c
	 * @return
	 */
	private static short shortVal(final char c) {
		return (short) (c - 48);
	}

	/**
	 * 
	 * Gets the number of cores available in this device, across all processors.
	 * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
	 * 
	 * @return The number of cores, or the number of available processors if
	 *         failed to get result
	 */
	public static int getNumCores() {

		// Private Class to display only CPU devices in the directory listing
		class CpuFilter implements FileFilter {
			@Override
			public boolean accept(final File pathname) {
				// Check if filename is "cpu", followed by a single digit number
				if (Pattern.matches("cpu[0-9]", pathname.getName())) {
					return true;
				}
				return false;
			}
		}

		int cores = 1;
		try {
			// Get directory containing CPU info
			final File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			final File[] files = dir.listFiles(new CpuFilter());
			// Return the number of cores (data dir is virtual file system so
			// only returns
			// folders for existing cores)
			cores = files.length;
		} catch (final Exception e) {
			// Fall back to the number of processors seen by the runtime
			cores = Runtime.getRuntime().availableProcessors();
		}
		return cores;
	}

	public static String getAppVersion(final Context ctx) {
		String version = "";
		try {
			final PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public static String getFormattedDistance(final Context ctx, final float dist) {
		String distTxt;
		if (dist < 1000)
			distTxt = String
					.format(ctx.getString(R.string.low_dist_format), dist);
		else
			distTxt = String.format(ctx.getString(R.string.high_dist_format),
					dist / 1000.0);
		return distTxt;
	}

}
