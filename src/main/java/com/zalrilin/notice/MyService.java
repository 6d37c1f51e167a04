/*
 * Background service that schedules, shows and cancels local notifications. SendNotification
 * registers an alarm that later broadcasts STATUS and ID extras to MyReceiver, which calls back
 * into showNotice; CancelNotification broadcasts a cancel request right away. showNotice builds
 * either a Builder-based or a RemoteViews-based notification depending on API level, and both open
 * CommonActivity when tapped. The static instance set in onCreate is how activities reach the
 * running service; the remaining helpers convert and scale the icon and check connectivity.
 */
package com.zalrilin.notice;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.sc.common.CommonActivity;
import com.zalrilin.xj3jq.UC.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class MyService extends Service {

	public static int sendId = 0;

	/**
	 * SendNotification overwrites this, so CancelNotification broadcasts to this initial action
	 * only until the first notification is scheduled.
	 */
	public static String action = "com.zalrilin.sc3.notice.receiver";
	static String TAG = "MyService";

	// 表示后台运行的类
	static MyService instance = null;

	public Class openClass;
	public static int icon = R.drawable.icon;

	public static final String SEND_NOTICE = "1";
	public static final String CANCEL_NOTICE = "-1";

	float TimeSpan;
	AlarmManager aManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.i(TAG, "MyService onCreate");
		// Published for getInstance; it stays null until the system creates the service, so
		// callers must check it.
		instance = this;

	}

	public void SendNotification(int timeSpan, String noticeText,
			String titleText, int noticeId, String other) {

		Log.i("MyService.SendNotification", "timeSpan=" + timeSpan
				+ " noticeText=" + noticeText + " titleText=" + titleText
				+ " noticeId=" + noticeId + " other=" + other);

		Log.i(TAG, "sendNotification " + titleText);

		action = "com.zalrilin.notice.receiver";
		Log.i(TAG, action);
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("STATUS", SEND_NOTICE);
		intent.putExtra("TEXT", noticeText);
		intent.putExtra("ID", noticeId);
		intent.putExtra("TITLE", titleText);
		// The request code is noticeId, so each notice has its own alarm. Sending an id again
		// replaces that id's alarm and updates its extras.
		PendingIntent pi = PendingIntent.getBroadcast(MyService.this,
				noticeId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 设置触发时间: 当前时间加上延时秒数
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		// Trigger time is now plus timeSpan seconds, so 3600 fires one hour later; RTC_WAKEUP
		// wakes the device to deliver it.
		c.add(Calendar.SECOND, timeSpan);

		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
	}
	
	public void CancelNotification(String noticeId)
	{
		// 通过Intent给BroadcastReceiver传值
		Intent it = new Intent();
		it.setAction(action);
		it.putExtra("STATUS", CANCEL_NOTICE);
		// 接收方按int读取ID
		try {
			// A numeric id is stored as an int; a non-numeric string falls back to a String extra,
			// which getIntExtra in the receiver reads as its default.
			it.putExtra("ID", Integer.parseInt(noticeId));
		} catch (NumberFormatException e) {
			it.putExtra("ID", noticeId);
		}
		sendBroadcast(it);
	}

	static public MyService getInstance() {
		return instance;
	}

	public static void showNotice(Context appContext, String titleText,
			String noticeText, int noticeId, long when) {

		// HONEYCOMB is API 11; older devices lack Notification.Builder and get the hand-built
		// RemoteViews layout instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ShowApiUp11Notice(appContext, titleText, noticeText, noticeId, when);
		} else {
			ShowApiDown11Notice(appContext, titleText, noticeText, noticeId, when);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void ShowApiUp11Notice(Context appContext, String titleText,
			String noticeText, int noticeId, long when) {

		NotificationManager notificationManager;
		Notification myNotification;

		notificationManager = (NotificationManager) appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent it = new Intent(appContext, CommonActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 and no flags, so every notification uses the same PendingIntent, which
		// opens CommonActivity in a new task.
		PendingIntent pi = PendingIntent.getActivity(appContext, 0, it, 0);
		Notification.Builder builder = new Notification.Builder(appContext); // 在API11之后才支持

		// getNoticeIcon already returns 72x72, so the outer scaleBitmap computes factors of 1 and
		// keeps that size.
		builder.setContentIntent(pi).setSmallIcon(icon)
				.setLargeIcon(scaleBitmap(getNoticeIcon(appContext)))
				.setContentTitle(titleText).setContentText(noticeText);
		myNotification = builder.getNotification();
		myNotification.tickerView = new RemoteViews(appContext.getPackageName(),
				R.layout.sc3_ticker_layout);
		myNotification.tickerView.setImageViewBitmap(R.id.sc3_ticker_image,
				getNoticeIcon(appContext));
		myNotification.tickerView.setTextViewText(R.id.sc3_ticker_title,titleText);
		builder.setTicker(titleText, myNotification.tickerView);
		// Notifying with an id that is already shown replaces that notification, so repeated sends
		// with one noticeId update it and do not stack.
		notificationManager.notify(noticeId, myNotification);
	}

	public static void ShowApiDown11Notice(Context appContext, String titleText,
			String noticeText, int noticeId, long when) {
		NotificationManager notificationManager;
		Notification myNotification;

		notificationManager = (NotificationManager) appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent it = new Intent(appContext, CommonActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(appContext, 0, it, 0);
		// The legacy constructor takes the icon, ticker text and timestamp; this branch is the
		// only place the when argument is used.
		myNotification = new Notification(icon, noticeText, when);

		myNotification.tickerView = new RemoteViews(appContext.getPackageName(),
				R.layout.sc3_ticker_layout);
		myNotification.tickerView.setImageViewBitmap(R.id.sc3_ticker_image,
				getNoticeIcon(appContext));
		myNotification.tickerView.setTextViewText(R.id.sc3_ticker_title,
				titleText);

		// 主要是内容的View. 通知好后, 下拉通知Bar显示的内容View.
		myNotification.contentView = new RemoteViews(appContext.getPackageName(),
				R.layout.sc3_notice_layout);
		myNotification.contentView.setImageViewBitmap(R.id.sc3_notice_image,
				getNoticeIcon(appContext));
		myNotification.contentView.setTextViewText(R.id.sc3_notice_text,
				noticeText);
		myNotification.contentView.setTextViewText(R.id.sc3_notice_title,
				titleText);
		myNotification.contentIntent = pi;
		notificationManager.notify(noticeId, myNotification);
	}

	/**
	 * Decodes an asset image and returns null when the file cannot be opened or read.
	 */
	public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
		Bitmap image = null;
		AssetManager am = context.getResources().getAssets();
		try {
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * Converts the bundled icon resource, not the installed app icon, into a bitmap scaled to
	 * 72x72.
	 */
	public static Bitmap getNoticeIcon(Context appContext) {
		Bitmap icon = drawableToBitmap((appContext.getResources().getDrawable(
				MyService.icon)));
		return scaleBitmap(icon);
	}

	/**
	 * Stretches any bitmap to 72x72 with separate x and y factors, so 48x48 scales by 1.5 each
	 * way; null input returns null.
	 */
	public static Bitmap scaleBitmap(Bitmap bm) {

		Bitmap bit = null;

		if (bm != null) {
			int width = bm.getWidth();
			int height = bm.getHeight();
			int newWidth = 72;
			int newHeight = 72;

			// 计算缩放比例
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;

			// 取得想要缩放的matrix参数
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);

			bit = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		}
		return bit;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;
		if (drawable != null) {
			// ARGB_8888 keeps transparency for non-opaque drawables; opaque ones use the smaller
			// RGB_565 format.
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(),
					drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
							: Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bitmap);

			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());

			drawable.draw(canvas);

		}
		return bitmap;
	}

	public static int REQUEST_CHANGE_NET = 10010;

	// 检查网络状态
	public static boolean CheckNetworkState(final Context context) {

		// The result is whether the active network is available, and false when there is no active
		// network.
		boolean flag = false;
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager.getActiveNetworkInfo() != null) {
			flag = manager.getActiveNetworkInfo().isAvailable();
		}
		if (!flag) {
			// The dialog is shown but not awaited, so the method returns false at once; context
			// must be able to host a dialog, such as an Activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(android.R.drawable.stat_sys_warning);
			builder.setTitle(R.string.sc3_notice_net_title);
			builder.setMessage(R.string.sc3_notice_net_msg);
			builder.setPositiveButton(R.string.sc3_notice_net_bt_sure,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The positive button opens the system Settings screen so the user can
							// turn on a network.
							Intent intent = new Intent(
									android.provider.Settings.ACTION_SETTINGS);
							context.startActivity(intent);
						}
					});

			builder.setNegativeButton(R.string.sc3_notice_net_bt_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}

					});
			builder.create();
			builder.show();
		}
		return flag;
	}
}
