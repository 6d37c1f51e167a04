/*
 * Sends one JSON POST over HttpURLConnection and reads the reply as a UTF-8 string; the connection
 * is opened, used and disconnected within the single call.
 */
package com.testin.agent.crash;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpClient {

	/**
	 * POSTs the JSON body with action as a query parameter. Returns the reply's body, or null on a
	 * status other than 200; throws on an I/O failure.
	 */
	public static String post(String url, String body, String action, int timeoutMs)
			throws IOException {
		// The query is appended with '?', so url must not already carry one; the action is
		// URL-encoded.
		HttpURLConnection conn = (HttpURLConnection) new URL(url + "?action="
				+ URLEncoder.encode(action, "UTF-8")).openConnection();
		try {
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies the reply in 4096-byte chunks until read returns -1, so a body of 10000 bytes
			// takes three reads.
			for (int n; (n = in.read(buffer)) != -1;) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
