/*
 * Stand-in for the HockeyApp SDK's CrashManagerListener (the served SDK lacks the
 * onCrashesFound() that the app overrides): a plain listener.
 */
package net.hockeyapp.android;

public abstract class CrashManagerListener {

	public Boolean onCrashesFound() {
		return false;
	}
}
