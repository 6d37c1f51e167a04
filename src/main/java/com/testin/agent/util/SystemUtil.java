/*
 * Holds the timestamp stamped on new crash records and renders a throwable's stack trace as text.
 */
package com.testin.agent.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SystemUtil {

	/**
	 * The time last marked; new crash records carry it.
	 */
	public static long markedTime = System.currentTimeMillis();

	/**
	 * Keeps the given time, or now for null.
	 */
	public static void markTime(Long time) {
		markedTime = time == null ? System.currentTimeMillis() : time;
	}

	public static String getStackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		// printStackTrace also writes any cause chain, so the text covers nested exceptions.
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
