/*
 * Packs the records CrashStorage keeps into one "cache" report. After the upload it rewrites the
 * kept list: sent records are dropped, and refused ones are kept with failed raised.
 */
package com.testin.agent.data;

import android.content.Context;

import com.testin.agent.report.ReportBuilder;
import com.testin.agent.util.CrashStorage;

import org.json.JSONArray;

/**
 * The crashes kept on the device, sent along with the next report. An index of -1 means every
 * kept crash.
 */
public class ReportCache {

	final Context context;

	public ReportCache(Context context) {
		this.context = context;
	}

	/**
	 * Null when nothing is kept, else one report holding every kept crash.
	 */
	public ReportBuilder getCachedReport() {
		JSONArray kept = CrashStorage.load(context);
		if (kept.length() == 0) {
			return null;
		}
		JSONArray data = new JSONArray();
		for (int i = 0; i < kept.length(); i++) {
			CrashData crash = CrashData.fromJson(kept.optJSONObject(i));
			data.put(crash.getType() == 11 ? CrashStorage.formatException(crash)
					: CrashStorage.formatCrash(crash));
		}
		ReportBuilder report = new ReportBuilder();
		report.setType("cache");
		report.setData(data);
		return report;
	}

	/**
	 * Drops the sent crashes.
	 */
	public void markSent(int index) {
		update(index, true);
	}

	/**
	 * Keeps the crashes and counts the failed try on each.
	 */
	public void markFailed(int index) {
		update(index, false);
	}

	void update(int index, boolean sent) {
		// Shares the monitor of CrashStorage's static synchronized methods, so no save can land
		// between this load and store and be lost.
		synchronized (CrashStorage.class) {
			JSONArray kept = CrashStorage.load(context);
			JSONArray left = new JSONArray();
			for (int i = 0; i < kept.length(); i++) {
				CrashData crash = CrashData.fromJson(kept.optJSONObject(i));
				// Example: of three kept records, index 1 marked sent leaves records 0 and 2;
				// marked failed keeps all three, with record 1's failed raised by one.
				if (index == -1 || index == i) {
					if (sent) {
						continue;
					}
					crash.failed++;
				}
				left.put(crash.toJson());
			}
			CrashStorage.store(context, left);
		}
	}
}
