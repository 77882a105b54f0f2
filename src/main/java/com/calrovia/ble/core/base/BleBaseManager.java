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

	/**
	 * An entry of a device's session (connect, discovery, characteristic steps): built as
	 * getGeneralLogInfo builds it, the form every entry of the SDK takes.
	 */
	public LogInfo getSupperLogInfo(String macAddress, String message, LogEventType type, String extra,
			boolean success) {
		return getGeneralLogInfo(macAddress, message, type, extra, success);
	}

	/** An entry about a request the session refuses (a repeated or late one); as getGeneralLogInfo. */
	public LogInfo getAdvancedLogInfo(String macAddress, String message, LogEventType type, String extra,
			boolean success) {
		return getGeneralLogInfo(macAddress, message, type, extra, success);
	}

	/**
	 * A console line of the given level (1 warning, 2 information, 3 debug detail) for no device.
	 * It is an App_Message entry; a level-1 line is marked failed, which EventReporter prints as a
	 * warning.
	 */
	public LogInfo getPrintLogInfo(String message, int level) {
		LogInfo logInfo = getGeneralLogInfo(null, message, LogEventType.App_Message, null, level > 1);
		logInfo.setLogLevel(level);
		return logInfo;
	}
}
