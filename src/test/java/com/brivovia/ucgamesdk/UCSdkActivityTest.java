/*
 * Drives UCSdkActivity under Robolectric and checks what it leaves behind: started services and
 * activities, log lines from the engine bridge, analytics and payment, alert dialogs, scheduled
 * alarms and posted notifications. Most tests start through launch, which also creates MyService.
 * They then make calls on the activity and drain the main looper with idle before asserting, since
 * posted work only runs then. Log output is matched by tag and message prefix.
 */
package com.brivovia.ucgamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.testin.agent.crash.CrashHandler;
import com.zalrilin.notice.MyReceiver;
import com.zalrilin.notice.MyService;
import com.zalrilin.xj3jq.UC.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UCSdkActivityTest {

	/**
	 * JUnit makes a fresh test instance per test, so these are set up anew each time.
	 */
	Application app = RuntimeEnvironment.getApplication();
	NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	ActivityController<UCSdkActivity> launch() {
		// setup runs create through resume. Robolectric only records startService, so MyService is
		// built and created here to run its onCreate.
		ActivityController<UCSdkActivity> controller = Robolectric.buildActivity(UCSdkActivity.class).setup();
		Robolectric.buildService(MyService.class).create();
		return controller;
	}

	static boolean logged(String tag, String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// Prefix match, so a message needs only its known start, such as a session string with
			// a varying tail.
			if (item.msg.startsWith(msg)) {
				return true;
			}
		}
		return false;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startUpStartsServiceAnalyticsAndCrashHandler() {
		launch();
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(logged("ReYun", "init key=YOUR_REYUN_APP_KEY channel=UC"));
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		// The default Robolectric network counts as connected, so no offline dialog appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void lowMemorySkipsServiceAndAnalyticsAndCancelIsDropped() throws Exception {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.lowMemory = true;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
		// Built directly rather than through launch, so MyService is never created.
		UCSdkActivity activity = Robolectric.buildActivity(UCSdkActivity.class).setup().get();
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(ShadowLog.getLogsForTag("ReYun").isEmpty());
		Field instance = MyService.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing MyService's static instance makes the cancel run with no service; the test
		// passes as long as the call throws nothing.
		instance.set(null, null);
		activity.CallCancelNotice("7");
	}

	@Test
	public void offlineResumeShowsDialogWhoseButtonOpensSettings() {
		// Set before launch so the check on the first resume already sees no network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sc3_notice_net_title), shadowOf(dialog).getTitle());
		assertEquals(app.getString(R.string.sc3_notice_net_msg), shadowOf(dialog).getMessage());
		assertEquals(app.getString(R.string.sc3_notice_net_bt_cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// idle runs any work the click posted before the started activity is read.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void heartbeatStartsOnResumeAfterBackground() {
		ActivityController<UCSdkActivity> controller = launch();
		// The first resume logs no heartbeat; only a resume after pause and stop does.
		assertTrue(!logged("ReYun", "heartbeat"));
		controller.pause().stop().restart().resume();
		assertTrue(logged("ReYun", "heartbeat"));
	}

	@Test
	public void quitFinishesAndTellsEngine() {
		ActivityController<UCSdkActivity> controller = launch();
		controller.get().CallQuit();
		assertTrue(controller.get().isFinishing());
		List<String> callbacks = new ArrayList<>();
		// A Proxy records the name of every lifecycle callback; the Boolean it returns is ignored
		// for these void methods. It is registered after CallQuit, so only the teardown is
		// captured.
		app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
				(proxy, method, args) -> callbacks.add(method.getName())));
		controller.pause().stop().destroy();
		idle();
		assertTrue(logged("Unity", "UnitySendMessage Main.OnApplicationQuit(null)"));
		assertTrue(callbacks.contains("onActivityDestroyed"));
	}

	@Test
	public void noticeIsPostedWhenItsAlarmFiresAndCancelledById() {
		UCSdkActivity activity = launch().get();
		// The arguments are delay in seconds, text, title, id and a last string; the trigger check
		// below expects 5 s as 5000 ms.
		activity.CallSendNotice(5, "text", "title", 7, "");
		activity.CallSendNotice(5, "gift", "daily", 8, "");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(2, alarms.getScheduledAlarms().size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Allows 1000 ms of drift between scheduling and this check.
			assertEquals(System.currentTimeMillis() + 5000, alarm.getTriggerAtMs(), 1000);
			alarms.fireAlarm(alarm);
		}
		idle();
		assertEquals("gift", shadowOf(notices).getNotification(8).extras.getString(Notification.EXTRA_TEXT));
		Notification notice = shadowOf(notices).getNotification(7);
		assertEquals("title", notice.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("text", notice.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.layout.sc3_ticker_layout, notice.tickerView.getLayoutId());
		assertTrue(notice.getLargeIcon() != null);
		// Cancelling takes the id as a string.
		activity.CallCancelNotice("7");
		idle();
		assertNull(shadowOf(notices).getNotification(7));
	}

	@Test
	public void cancelBeforeAnySendWithNonNumericIdCancelsNotice1000() {
		UCSdkActivity activity = launch().get();
		MyService.action = "com.zalrilin.sc3.notice.receiver";
		// Posts notice 1000 directly instead of through an alarm, then cancels with an id that is
		// not a number. The notice going away shows that such an id falls back to 1000.
		MyService.showNotice(app, "title", "text", 1000, 0);
		activity.CallCancelNotice("abc");
		idle();
		assertNull(shadowOf(notices).getNotification(1000));
	}

	@Test
	public void installStartsPackageInstallerForTheFile() {
		launch().get().CallInstallApp("/sdcard/u.apk");
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file:///sdcard/u.apk", install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void loginSendsSessionToEngineAndPayIsUnpaid() {
		UCSdkActivity activity = launch().get();
		activity.CallLogin();
		activity.CallPay("{\"amount\":6}");
		idle();
		// Login's reply reaches the engine as a UnitySendMessage log; pay comes back not paid
		// here, which the activity only logs.
		assertTrue(logged("Unity", "UnitySendMessage Login.OnLoginThirdPlatformSccess({\"sid\":\"576586-0-0-"));
		assertTrue(logged("UCSdkActivity", "unpaid: {\"amount\":6}"));
	}

	@Test
	public void bitmapHelpersScaleTo72AndPassNullThrough() {
		assertEquals(72, MyReceiver.getIconBitmap(app).getWidth());
		assertEquals(72, MyService.getNoticeIcon(app).getHeight());
		// A 48 by 96 source comes out 72 by 72, so the aspect ratio is not kept.
		Bitmap scaled = MyService.scaleBitmap(Bitmap.createBitmap(48, 96, Bitmap.Config.ARGB_8888));
		assertEquals(72, scaled.getWidth());
		assertEquals(72, scaled.getHeight());
		assertNull(MyService.scaleBitmap(null));
		assertNull(MyReceiver.drawableToBitmap(null));
		assertNull(MyService.getImageFromAssetsFile(app, "missing.png"));
		MyReceiver receiver = new MyReceiver();
		// STATUS "1" with ID 3 makes the receiver post notification 3; cancelMsg with "-1" removes
		// it again.
		receiver.noticeMsg(app, new Intent().putExtra("STATUS", "1").putExtra("ID", 3));
		assertTrue(shadowOf(notices).getNotification(3) != null);
		receiver.cancelMsg(3, "-1");
		assertNull(shadowOf(notices).getNotification(3));
	}
}
