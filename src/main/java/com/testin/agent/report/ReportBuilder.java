/*
 * Pairs a report type string with its data and renders both as one JSONObject; ReportCache fills
 * it with "cache" and an array of formatted records.
 */
package com.testin.agent.report;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One report of the upload: {"type": …, "data": …}. An unset field is left out.
 */
public class ReportBuilder {

	String type;
	Object data;

	public void setType(String type) {
		this.type = type;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.put("data", data);
		} catch (JSONException e) {
			// only thrown for non-finite numbers, which neither field holds
		}
		return json;
	}
}
