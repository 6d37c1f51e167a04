package com.reyun.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the analytics SDK, which cannot be had here: init and heartbeat are logged, and
 * whether the app is in the foreground is counted from the activities started and not yet stopped.
 */
public class ReYun {

	static final String TAG = "ReYun";
	static Context context;
	static Application application;
	static int started = 0;

	public static void initWithKeyAndChannelId(Context c, String appKey, String channelId) {
		context = c;
		Log.i(TAG, "init key=" + appKey + " channel=" + channelId);
		Application app = (Application) c.getApplicationContext();
		if (app != application) {
			application = app;
			started = 0;
			app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				public void onActivityStarted(Activity a) { started++; }
				public void onActivityStopped(Activity a) { started--; }
				public void onActivityCreated(Activity a, Bundle b) {}
				public void onActivityResumed(Activity a) {}
				public void onActivityPaused(Activity a) {}
				public void onActivitySaveInstanceState(Activity a, Bundle b) {}
				public void onActivityDestroyed(Activity a) {}
			});
		}
	}

	public static void startHeartBeat(Context c) {
		Log.i(TAG, "heartbeat");
	}

	public static boolean isAppOnForeground() {
		return started > 0;
	}
}
