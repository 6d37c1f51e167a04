/*
 * Runs on its own thread to turn one caught exception into a CrashData record. The record goes to
 * the owning CrashHandler for upload when a network is connected, and into CrashStorage otherwise.
 */
package com.testin.agent.crash;

import com.testin.agent.data.CrashData;
import com.testin.agent.util.CrashStorage;
import com.testin.agent.util.DeviceUtil;

/**
 * Builds an exception record (report type 11) and uploads or stores it according to the device
 * report mode; then marks the handler reported.
 */
class ExceptionReportThread extends Thread {

	final CrashHandler owner;
	private final int type;
	private final String title;
	private final String detail;

	ExceptionReportThread(CrashHandler handler, int type, String title, String detail) {
		this.owner = handler;
		this.type = type;
		this.title = title;
		this.detail = detail;
	}

	@Override
	public void run() {
		CrashData crash = CrashStorage.create(owner.context, type, 11, "", title, detail);
		if (DeviceUtil.getReportMode(owner.context) == 0) {
			owner.submitCrash(crash);
		} else {
			CrashStorage.save(owner.context, crash);
		}
		// Because this is set last, the flag turns true only once the upload or save has finished.
		owner.reported = true;
	}
}
