package com.calrovia.ble.core.log;

import com.calrovia.ble.report.LogEventType;

/**
 * Reports an SDK event for one device (or none, with a null mac) to the console log, with its
 * type, whether it succeeded, the message and any extra detail.
 */
public class EventReporter {

	private static final EventReporter INSTANCE = new EventReporter();

	public static EventReporter getInstance() {
		return INSTANCE;
	}

	public void report(String mac, LogEventType type, boolean success, String msg, String extra) {
		StringBuilder line = new StringBuilder();
		if (mac != null) {
			line.append('[').append(mac).append("] ");
		}
		line.append(type).append(success ? " success: " : " failure: ").append(msg);
		if (extra != null) {
			line.append(" (").append(extra).append(')');
		}
		BleLogger.log(this, line.toString(), success ? 3 : 1);
	}
}
