/*
 * Answers connectivity questions through ConnectivityManager and builds report URLs from the
 * settable server base.
 */
package com.testin.agent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/**
	 * The report server; callers may point it elsewhere before reporting.
	 */
	public static String server = "http://localhost:8080";

	public static boolean isConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		// False when there is no active network at all.
		return info != null && info.isConnected();
	}

	public static String buildUrl(String path) {
		// Plain concatenation, so path must bring its own leading slash.
		return server + path;
	}

	static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}
}
