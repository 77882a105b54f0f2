package com.calrovia.ble.report;

/**
 * Types of the events the SDK reports through EventReporter.
 */
public enum LogEventType {
	App_Message,
	Warning_Message
}
