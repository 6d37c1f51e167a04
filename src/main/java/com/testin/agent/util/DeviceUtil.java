/*
 * Derives upload settings from the active network: whether to upload at all and how long to wait.
 */
package com.testin.agent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceUtil {

	/**
	 * 0 uploads (a network is connected), 1 only stores on the device.
	 */
	public static int getReportMode(Context context) {
		return NetworkUtil.isConnected(context) ? 0 : 1;
	}

	/**
	 * Upload timeout in ms: shorter on Wi-Fi than on a mobile network.
	 */
	public static int getTimeout(Context context) {
		NetworkInfo info = NetworkUtil.activeNetwork(context);
		// No active network also gives 30000.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? 10000 : 30000;
	}
}
