package com.mivorio.dev137436.app256767;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection, as ConnectivityManager reports it. AudioCacheService
 * hands it the application context when it is created; without one it answers not connected.
 */
public final class NetworkStatus {
	private static volatile Context context;

	private NetworkStatus() {
	}

	static void init(Context value) {
		context = value.getApplicationContext();
	}

	public static boolean isConnected() {
		Context app = context;
		if (app == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
