package com.dorvitor.android.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its {@link ConnectivityReactor} when the network is lost or comes
 * back
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	private final ConnectivityReactor mReactor;

	public ConnectivityReceiver(ConnectivityReactor reactor) {
		mReactor = reactor;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (NetworkManager.isOnline(context))
			mReactor.onConnectivityOk();
		else
			mReactor.onConnectivityLost();
	}
}
