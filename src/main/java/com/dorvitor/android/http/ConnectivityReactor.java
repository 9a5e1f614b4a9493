/*
 * Declares callbacks for losing and regaining network connectivity.
 */
package com.dorvitor.android.http;

public interface ConnectivityReactor {
	public void onConnectivityLost();
	public void onConnectivityOk();
}
