package com.calrovia.ble.callback;

import com.calrovia.ble.core.base.BleBaseManager;

/**
 * Base of the managers that dispatch the sessions' events on a handler (through DataTypeConstants):
 * the SDK's log entries, and a plain information line.
 */
public abstract class BaseHandler extends BleBaseManager {

	/** Writes an information line (level 2) about no particular device. */
	public void logInfo(String message) {
		printLogMessage(getPrintLogInfo(message, 2));
	}
}
