/*
 * Holds one crash or exception record and converts it to and from a flat JSONObject. CrashStorage
 * keeps records in that form, and ReportCache rebuilds them with fromJson to update or upload
 * them.
 */
package com.testin.agent.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One crash record. reportType is 10 for a crash (submit) and 11 for an exception; failed counts
 * the uploads that were refused while it was kept on the device.
 */
public class CrashData {

	public final int type;
	public final int reportType;
	public final String tag;
	public final String title;
	public final String detail;
	public final long time;
	/**
	 * Not final: ReportCache raises it when an upload that carried this record is refused.
	 */
	public int failed;

	public CrashData(int type, int reportType, String tag, String title, String detail, long time,
			int failed) {
		this.type = type;
		this.reportType = reportType;
		this.tag = tag;
		this.title = title;
		this.detail = detail;
		this.time = time;
		this.failed = failed;
	}

	/**
	 * Returns reportType, not type; ReportCache uses it to choose between the exception format and
	 * the crash format.
	 */
	public int getType() {
		return reportType;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type).put("reportType", reportType).put("tag", tag).put("title", title)
					.put("detail", detail).put("time", time).put("failed", failed);
		} catch (JSONException e) {
			// only thrown for non-finite numbers, which no field holds
		}
		return json;
	}

	public static CrashData fromJson(JSONObject json) {
		return new CrashData(json.optInt("type"), json.optInt("reportType"), json.optString("tag"),
				json.optString("title"), json.optString("detail"), json.optLong("time"),
				json.optInt("failed"));
	}
}
