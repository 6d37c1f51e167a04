package com.uc.channel;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the UC channel SDK (sign-in and billing), which cannot be had here. Login answers
 * with a session made from the ids it was set up with; pay always answers unpaid; the user centre
 * and logout are logged; exit confirms.
 */
public class UCChannelSdk {

	public interface Callback {
		void onResult(boolean ok, String data);
	}

	static final String TAG = "UCChannelSdk";
	static String ids = null;

	public static void init(boolean debugMode, int gameId, int cpId, int serverId) {
		ids = gameId + "-" + cpId + "-" + serverId;
		Log.i(TAG, "init debug=" + debugMode + " ids=" + ids);
	}

	public static void login(Activity activity, Callback callback) {
		if (ids == null) {
			callback.onResult(false, "not initialised");
		} else {
			callback.onResult(true, "{\"sid\":\"" + ids + "-" + System.currentTimeMillis() + "\"}");
		}
	}

	public static void pay(Activity activity, String payInfo, Callback callback) {
		callback.onResult(false, payInfo);
	}

	public static void enterUserCenter(Activity activity) {
		Log.i(TAG, "user centre");
	}

	public static void logout(Activity activity) {
		Log.i(TAG, "logout");
	}

	public static void exit(Activity activity, Callback callback) {
		callback.onResult(true, null);
	}
}
