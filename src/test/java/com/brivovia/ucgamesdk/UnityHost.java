/*
 * Runs UCSdkActivity as a scripted session and prints what each step leaves behind. run starts the
 * activity and any service it asked for, then feeds it the calls one by one. perform makes a call
 * and fires every alarm it scheduled, and report prints only what is new since its last run. A
 * crash ends the session through the default handler, and a finishing activity is torn down.
 */
package com.brivovia.ucgamesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.zalrilin.notice.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: plays the engine's and the OS's part around UCSdkActivity.
 * mvn -q test -Dtest=UnityHost -Dcalls='CallSendNotice 5|text|title|7|x; CallLogin' [-Doffline=true]
 * Calls are separated by ';', arguments by '|'. Besides the activity's public methods, the host
 * takes 'background' (the app leaves the screen) and 'foreground' (it comes back).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	static final List<String> TAGS = Arrays.asList("Unity", "UCSdkActivity", "ReYun", "UCChannelSdk",
			"TestinCrashHandler");

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * logs and dialogs count the entries already printed, so report starts after them.
	 */
	int logs = 0;
	int dialogs = 0;
	/**
	 * Holds the notifications printed last time, by id; the same id with another Notification
	 * object counts as posted again.
	 */
	Map<Integer, Object> shown = new HashMap<>();
	boolean killed = false;

	@Test
	public void run() {
		// Android's own handler, which CrashHandler passes a crash on to
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			System.out.println("FATAL EXCEPTION, process killed: " + e);
			killed = true;
		});
		// Boolean.getBoolean reads the system property, so only -Doffline=true takes the network
		// away, and it does so before the activity starts.
		if (Boolean.getBoolean("offline")) {
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
					.setActiveNetworkInfo(null);
		}
		ActivityController<UCSdkActivity> controller = Robolectric.buildActivity(UCSdkActivity.class);
		controller.setup();
		Intent service = shadowOf(app).getNextStartedService();
		if (service != null) {
			// Robolectric only records the start, so the service is created here from that intent.
			Robolectric.buildService(MyService.class, service).create();
		}
		System.out.println("> start");
		report();
		for (String call : System.getProperty("calls", "").split(";")) {
			// Blank pieces, as from a trailing ';', are skipped.
			if (killed || call.trim().isEmpty()) {
				continue;
			}
			System.out.println("> " + call.trim());
			try {
				perform(controller, call.trim());
			} catch (Throwable e) {
				// Passed to the current default handler, the CrashHandler onCreate installed, as
				// Android does for an uncaught exception; killed is set once the exception reaches
				// the handler above.
				Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
			}
			report();
			if (controller.get().isFinishing() && !killed) {
				System.out.println("> finished");
				controller.pause().stop().destroy();
				report();
				break;
			}
		}
	}

	void perform(ActivityController<UCSdkActivity> controller, String call) throws Throwable {
		String[] parts = call.split(" ", 2);
		if (parts[0].equals("background")) {
			controller.pause().stop();
		} else if (parts[0].equals("foreground")) {
			controller.restart().resume();
		} else {
			invoke(controller.get(), parts[0], parts.length > 1 ? parts[1] : "");
		}
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		shadowOf(Looper.getMainLooper()).idle();
		// Loops until no alarm is scheduled, firing each in turn; an alarm that schedules another
		// is handled in the same pass.
		for (ShadowAlarmManager.ScheduledAlarm alarm; (alarm = alarms.peekNextScheduledAlarm()) != null;) {
			// The looper clock moves on by the time left, and the seconds round up: 4200 ms prints
			// 5 s, and an overdue alarm prints 0 s.
			long wait = Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
			System.out.println("  alarm fired after " + (wait + 999) / 1000 + " s");
			alarms.fireAlarm(alarm);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void invoke(Object target, String name, String args) throws Throwable {
		// getMethods includes inherited public methods; the first with the name is used, so
		// overloads are not told apart.
		for (Method method : target.getClass().getMethods()) {
			if (!method.getName().equals(name)) {
				continue;
			}
			Class<?>[] types = method.getParameterTypes();
			// The split limit keeps any further '|' in the last argument; "5|text|title|7|x" for
			// CallSendNotice gives 5, "text", "title", 7, "x".
			String[] given = types.length == 0 || args.isEmpty() ? new String[0] : args.split("\\|", types.length);
			Object[] values = new Object[types.length];
			for (int i = 0; i < types.length && i < given.length; i++) {
				// Only int parameters are parsed; everything else is passed as a String, and
				// parameters with no text stay null.
				values[i] = types[i] == int.class ? Integer.parseInt(given[i].trim()) : given[i];
			}
			try {
				method.invoke(target, values);
			} catch (InvocationTargetException e) {
				// Unwrapping makes run's catch see the activity's own exception; an unknown name
				// throws NoSuchMethodException, which run also treats as a crash.
				throw e.getCause();
			}
			return;
		}
		throw new NoSuchMethodException(name);
	}

	void report() {
		List<ShadowLog.LogItem> items = ShadowLog.getLogs();
		for (ShadowLog.LogItem item : items.subList(logs, items.size())) {
			if (TAGS.contains(item.tag) && (!item.tag.equals("Unity") || item.msg.startsWith("UnitySendMessage"))) {
				System.out.println("  log " + item.tag + ": " + item.msg);
			}
		}
		logs = items.size();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Map<Integer, Object> now = new HashMap<>();
		for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
			now.put(n.getId(), n.getNotification());
			if (shown.get(n.getId()) != n.getNotification()) {
				System.out.println("  notification " + n.getId() + " posted: "
						+ n.getNotification().extras.get("android.title") + " / "
						+ n.getNotification().extras.get("android.text"));
			}
		}
		for (Integer id : shown.keySet()) {
			if (!now.containsKey(id)) {
				System.out.println("  notification " + id + " cancelled");
			}
		}
		shown = now;
		// getNextStartedActivity removes each intent it returns, so every start is printed once.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
			System.out.println("  activity started: " + started.toUri(0));
		}
		List<Dialog> all = ShadowDialog.getShownDialogs();
		for (Dialog dialog : all.subList(dialogs, all.size())) {
			AlertDialog alert = (AlertDialog) dialog;
			System.out.println("  dialog: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage()
					+ " [" + alert.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
					+ alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		}
		dialogs = all.size();
	}
}
