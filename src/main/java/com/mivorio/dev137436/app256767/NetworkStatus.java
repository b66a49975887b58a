package com.mivorio.dev137436.app256767;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection, as ConnectivityManager reports it. AudioCacheService
 * hands it the application context when it is created.
 */
public final class NetworkStatus {
	private static volatile Context context;

	private NetworkStatus() {
	}

	static void init(Context value) {
		context = value.getApplicationContext();
	}

	public static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
