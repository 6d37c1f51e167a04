/*
 * Base Unity activity that, on creation, optionally starts the notification service and ReYun
 * analytics, keeps the analytics heartbeat in step with foreground state, and forwards
 * notification, install and login requests to helpers or to Unity. Subclasses supply the channel
 * string through GetChanel, which onCreate passes to ReYun. The notice calls depend on the static
 * service instance, which exists only once the service started in onCreate has been created.
 */
package com.sc.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.reyun.sdk.ReYun;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zalrilin.notice.MyService;
import com.zalrilin.notice.MyUnityPluginHelper;

public abstract class CommonActivity extends UnityPlayerActivity {

	protected Context context;
	/**
	 * Starts true so the first onResume starts no heartbeat; onStop clears it when the app leaves
	 * the foreground, and the next onResume restarts the heartbeat and sets it again.
	 */
	boolean isActive = true;
	boolean isReYun = true;
	boolean isCheckMemory = true;
	boolean isService = true;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		context = this;
		// When the memory check is on and IsCanOpen fails, neither the service nor ReYun is
		// started.
		if (!isCheckMemory || MyUnityPluginHelper.IsCanOpen(this)) {
			// 启动服务
			if (isService) {
				startService(new Intent(this, MyService.class));
			}
			
			if (isReYun) {
				// 热云初始化
				ReYun.initWithKeyAndChannelId(this.getApplicationContext(), "YOUR_REYUN_APP_KEY", GetChanel());
			}
		}
	}

	@Override
	protected void onResume() {
		MyUnityPluginHelper.GetInstance(this).IsConnected(context);
		super.onResume();
		if (isReYun && !isActive) {
			ReYun.startHeartBeat(this);
			isActive = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isReYun && !ReYun.isAppOnForeground()) {
			isActive = false;
		}
	}

	@Override
	protected void onDestroy() {
		Log.d("CommonActivity", "----------onDestroy---------");
		// onDestroy runs on the UI thread, so runOnUiThread executes this at once, before
		// super.onDestroy tears the player down.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UnityPlayer.UnitySendMessage("Main", "OnApplicationQuit", null);
			}
		});		
		super.onDestroy();
	}

	public void CallSendNotice(int timeSpan, String noticeText, String titleText, int noticeId, String other) {
		Log.i("CallSendNotice", "timeSpan=" + timeSpan + " noticeText="
				+ noticeText + " titleText=" + titleText + " noticeId="
				+ noticeId + " other=" + other);
		Log.e("Unity", "CallSendNotice " + MyService.getInstance());
		// Does nothing until the service has been created, because getInstance returns null before
		// that.
		if (MyService.getInstance() != null) {
			MyService.getInstance().SendNotification(timeSpan, noticeText,
					titleText, noticeId, other);
		}
	}
	
	public void CallCancelNotice(final String noticeId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (MyService.getInstance() != null) {
					MyService.getInstance().CancelNotification(noticeId);
				}
			}
		});
	}

	public void CallInstallApp(String path) {
		MyUnityPluginHelper.GetInstance(context).CallInstallApp(path);
	}
	
	public void OnLoginSccessCallBack(final String data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UnityPlayer.UnitySendMessage("Login",
						"OnLoginThirdPlatformSccess", data);
			}
		});
	}
	
	//获取渠道号
	public abstract String GetChanel();
}
