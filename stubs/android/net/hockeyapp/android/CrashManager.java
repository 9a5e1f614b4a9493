/*
 * Stand-in for the HockeyApp SDK's CrashManager, a crash-reporting service that is not rebuilt:
 * registering keeps the app id and sends nothing.
 */
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {

	public static void register(Context ctx, String appId, CrashManagerListener listener) {
	}
}
