/*
 * Connects the base activity's channel hooks to the UC channel SDK. onCreate installs the crash
 * handler and initialises the SDK from UCSdkConfig. The Call methods forward login, payment, user
 * centre, logout and exit to the SDK. Only a successful login and a confirmed exit act back on the
 * activity; payment results are only logged.
 */
package com.brivovia.ucgamesdk;

import android.os.Bundle;
import android.util.Log;

import com.sc.common.CommonSdkActivity;
import com.testin.agent.crash.CrashHandler;
import com.uc.channel.UCChannelSdk;

/**
 * Launcher activity of the UC channel build: reports crashes through CrashHandler and bridges the
 * channel SDK set up from UCSdkConfig.
 */
public class UCSdkActivity extends CommonSdkActivity {

	static final String TAG = "UCSdkActivity";

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(getApplicationContext()));
		UCChannelSdk.init(UCSdkConfig.debugMode, UCSdkConfig.gameId, UCSdkConfig.cpId, UCSdkConfig.serverId);
	}

	@Override
	public String GetChanel() {
		return "UC";
	}

	@Override
	public void CallLogin() {
		UCChannelSdk.login(this, new UCChannelSdk.Callback() {
			@Override
			public void onResult(boolean ok, String data) {
				// Only success reaches the game, through the inherited OnLoginSccessCallBack; a
				// failure is only logged.
				if (ok) {
					OnLoginSccessCallBack(data);
				} else {
					Log.e(TAG, "login failed: " + data);
				}
			}
		});
	}

	@Override
	public void CallPay(String payInfo) {
		UCChannelSdk.pay(this, payInfo, new UCChannelSdk.Callback() {
			@Override
			public void onResult(boolean ok, String data) {
				Log.i(TAG, (ok ? "paid: " : "unpaid: ") + data);
			}
		});
	}

	@Override
	public void CallUserCenter() {
		UCChannelSdk.enterUserCenter(this);
	}

	@Override
	public void CallLogout() {
		UCChannelSdk.logout(this);
	}

	@Override
	public void CallQuit() {
		UCChannelSdk.exit(this, new UCChannelSdk.Callback() {
			@Override
			public void onResult(boolean ok, String data) {
				// Without a confirmed exit the activity stays open.
				if (ok) {
					finish();
				}
			}
		});
	}
}
