/*
 * Builds CrashData records and renames their title key for upload. It keeps the unsent list as one
 * JSON array string in private SharedPreferences, which ReportCache and the exception thread read
 * and rewrite.
 */
package com.testin.agent.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.testin.agent.data.CrashData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates crash records, formats them for upload and keeps the ones not sent on the device.
 */
public class CrashStorage {

	static final String KEY = "crashes";

	public static CrashData create(Context context, int type, int reportType, String tag,
			String title, String detail) {
		// Stamps the record with SystemUtil.markedTime, not the current time; failed starts at 0.
		return new CrashData(type, reportType, tag, title, detail, SystemUtil.markedTime, 0);
	}

	public static JSONObject formatCrash(CrashData crash) {
		return format(crash, "stack");
	}

	public static JSONObject formatException(CrashData crash) {
		return format(crash, "exception");
	}

	static JSONObject format(CrashData crash, String titleKey) {
		JSONObject json = crash.toJson();
		try {
			// remove returns the title, so it moves under the new key; a record titled "first"
			// formats to {"stack":"first", …}.
			json.put(titleKey, json.remove("title"));
		} catch (JSONException e) {
			// only thrown for a null key, which titleKey never is
		}
		return json;
	}

	public static synchronized void save(Context context, CrashData crash) {
		store(context, load(context).put(crash.toJson()));
	}

	public static synchronized JSONArray load(Context context) {
		try {
			return new JSONArray(prefs(context).getString(KEY, "[]"));
		} catch (JSONException e) {
			// Unparseable stored text gives an empty list, which the next save or store
			// overwrites.
			return new JSONArray();
		}
	}

	public static synchronized void store(Context context, JSONArray crashes) {
		prefs(context).edit().putString(KEY, crashes.toString()).commit();
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("testin_crash", Context.MODE_PRIVATE);
	}
}
