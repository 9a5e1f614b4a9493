package com.dorvitor.android.tools;

import android.util.Log;

/**
 * Class used to easily log message either specifying a String as a TAG either
 * using the class of the given object
 * 
 */
public class ALog {
	/**
	 * Set once in the constructor. Instance calls use it unbracketed, unlike the static methods,
	 * which wrap the tag in square brackets.
	 */
	String tag;

	/**
	 * Constructor by object
	 * 
	 * @param obj
	 *            Object or a String. If it's an object, it's class is used a
	 *            the TAG.
	 */
	public ALog(Object obj) {
		// A null object gets a fixed tag here, whereas the static methods pass null straight to
		// getTag.
		if (obj == null)
			tag = "DefaultLog";
		else
			tag = getTag(obj);
	}

	/**
	 * Log.i version
	 * 
	 * @param message
	 */
	public void i(String message) {
		Log.i(tag, message);
	}

	/**
	 * Log.e version
	 * 
	 * @param message
	 */
	public void e(String message) {
		Log.e(tag, message);
	}

	/**
	 * Debug level, does not log anything
	 * 
	 * @param message
	 */
	public void d(String message) {
	}

	/**
	 * Gets the log tag of an object
	 * 
	 * @param obj
	 * @return obj's tag
	 */
	private static String getTag(Object obj) {
		// Strings are used as they are. Any other object yields its fully qualified class name, so
		// all instances of one class share a tag.
		return (obj instanceof String) ? (String) obj : obj.getClass().getName();
	}

	/**
	 * Static equivalent of {@link #i(String)}
	 * 
	 * @param obj
	 * @param message
	 */
	public static void i(Object obj, String message) {
		Log.i("[" + getTag(obj) + "]", message);
	}

	/**
	 * Static Log.d version
	 * 
	 * @param obj
	 * @param message
	 */
	public static void d(Object obj, String message) {
		Log.d("[" + getTag(obj) + "]", message);
	}

	/**
	 * Static equivalent of {@link #e(String)}
	 * 
	 * @param obj
	 * @param message
	 */
	public static void e(Object obj, String message) {
		Log.e("[" + getTag(obj) + "]", message);
	}

	/**
	 * Static equivalent of {@link #e(String)}
	 * 
	 * @param obj
	 * @param message
	 * @param thr
	 *            Throwable
	 */
	public static void e(Object obj, String message, Throwable thr) {
		Log.e("[" + getTag(obj) + "]", message, thr);
	}
}
