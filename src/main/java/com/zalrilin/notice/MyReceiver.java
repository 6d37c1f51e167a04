/*
 * Broadcast receiver that turns broadcasts into shown or cancelled notifications, keyed by the
 * STATUS and ID extras that MyService writes. Showing a notice is handed to MyService.showNotice;
 * cancelling goes through the NotificationManager field assigned in noticeMsg. The static helpers
 * find the app's own icon among the installed packages and scale it to 72 by 72 pixels, falling
 * back to the bundled icon resource.
 */
package com.zalrilin.notice;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zalrilin.xj3jq.UC.R;

import java.util.List;

public class MyReceiver extends BroadcastReceiver {

	public static final String TAG = "MyReceiver ShowNotification";
	public static int icon = R.drawable.icon;

	NotificationManager NM;
	Notification myNotification;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("Unity", "receiver");
		noticeMsg(context, intent);
	}

	public void noticeMsg(Context context, Intent intent) {
		Log.i(TAG, "ShowNotification onReceive");
		NM = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		String cmd=intent.getStringExtra("STATUS");
		// An absent ID, or one stored with a non-int type, reads as 1000.
		int noticeId=intent.getIntExtra("ID",1000);
		if (cmd.equals(MyService.SEND_NOTICE)) {
			String noticeText = intent.getStringExtra("TEXT");
			String titleText = intent.getStringExtra("TITLE");
			MyService.showNotice(context, titleText, noticeText, noticeId,
					System.currentTimeMillis());
		}

		// Both checks run, but the two status values differ, so at most one branch acts.
		if (cmd.equals(MyService.CANCEL_NOTICE)) {
			NM.cancel(noticeId);
			Log.i(TAG, "ShowNotification cancel notice");
		}

	}
	
	/**
	 * NM is assigned only in noticeMsg, so noticeMsg must have run on this same instance first.
	 */
	public void cancelMsg(int noticeId,String cmd)
	{
		if (cmd.equals(MyService.CANCEL_NOTICE)) {
			NM.cancel(noticeId);
			Log.i(TAG, "ShowNotification cancel notice");
		}
	}

	public static Bitmap getIconBitmap(Context context) {

		Bitmap bm = getAppIconBitmap(context);
		Bitmap bit;

		if (bm != null) {
			int width = bm.getWidth();
			int height = bm.getHeight();
			// Width and height are scaled separately, so a 144x96 icon gets factors 0.5 and 0.75
			// and ends at 72x72 whatever its aspect ratio.
			int newWidth = 72;
			int newHeight = 72;

			// 计算缩放比例
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;

			// 取得想要缩放的matrix参数
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);

			bit = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		} else {
			bit = BitmapFactory.decodeResource(context.getResources(), icon);
		}
		return bit;
	}

	public static Bitmap getAppIconBitmap(Context context) {
		Bitmap bit = null;

		final PackageManager pm = context.getPackageManager();
		// get a list of installed apps.
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		String myPackageName = context.getPackageName();

		// Walks the installed packages until it reaches this app's own package name; returns null
		// if none matches.
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			String packageName = packageInfo.applicationInfo.packageName;
			Drawable appicon = packageInfo.applicationInfo.loadIcon(pm);
			Log.i(TAG, packageName + "  =" + myPackageName);
			if (packageName.equals(myPackageName)) {
				bit = drawableToBitmap(appicon);
				break;
			}
		}

		return bit;
	}
	
	public static Bitmap drawableToBitmap(Drawable drawable) {
	    Bitmap bitmap = null;
	    if (drawable != null) {
	        // Transparent or translucent drawables get ARGB_8888 to keep alpha; opaque ones use
	        // RGB_565.
	        bitmap = Bitmap.createBitmap(
	                drawable.getIntrinsicWidth(),
	                drawable.getIntrinsicHeight(),
	                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
	         : Bitmap.Config.RGB_565);

	        Canvas canvas = new Canvas(bitmap);
	 
	        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	        
	        drawable.draw(canvas);

	    }
	    return bitmap;
	}

}
