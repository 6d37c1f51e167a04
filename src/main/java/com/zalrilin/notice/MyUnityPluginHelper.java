/*
 * Provides a static memory check and a singleton that keeps a context for starting the package
 * installer; the network check goes to MyService.
 */
package com.zalrilin.notice;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Helpers CommonActivity calls: the memory check, the network check and the APK installer.
 */
public class MyUnityPluginHelper {

	static MyUnityPluginHelper instance = null;
	Context context;

	// 内存不足时不启动
	public static boolean IsCanOpen(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return !info.lowMemory;
	}

	/**
	 * One instance; it keeps the context it was last given.
	 */
	public static MyUnityPluginHelper GetInstance(Context context) {
		if (instance == null) {
			instance = new MyUnityPluginHelper();
		}
		instance.context = context;
		return instance;
	}

	/**
	 * Uses the context passed in, not the kept one.
	 */
	public boolean IsConnected(Context context) {
		return MyService.CheckNetworkState(context);
	}

	// 安装APK
	public void CallInstallApp(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// Required when the context is not an Activity, since starting an activity from another
		// context without this flag throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
