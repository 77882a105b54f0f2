package com.calrovia.ble.core.base;

import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.log.report.bean.LogInfo;
import com.calrovia.ble.report.LogEventType;

/**
 * Base of the SDK's managers and parsers: builds a log entry for a device event and reports it
 * through EventReporter.
 */
public abstract class BleBaseManager {

	/**
	 * An entry for the device with the given mac (null for none); extra, when given, is added to
	 * the message in brackets.
	 */
	public LogInfo getGeneralLogInfo(String macAddress, String message, LogEventType type, String extra,
			boolean success) {
		LogInfo logInfo = new LogInfo();
		logInfo.setMacAddress(macAddress);
		logInfo.setMessage(extra == null ? message : message + " (" + extra + ")");
		logInfo.setType(type.name());
		logInfo.setSuccess(success);
		return logInfo;
	}

	public void printLogMessage(LogInfo logInfo) {
		EventReporter.getInstance().report(logInfo.getMacAddress(), LogEventType.valueOf(logInfo.getType()),
				logInfo.isSuccess(), logInfo.getMessage(), null);
	}
}
