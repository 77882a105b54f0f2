/*
 * Bundles one log message about a BLE device: its MAC address, ActionEvent, success flag, message
 * text, type, level and a flag for saving it to a file. Both flags start false, the level starts
 * at 0, and every value changes only through its setter.
 */
package com.calrovia.ble.log.report.bean;

import com.calrovia.ble.report.ActionEvent;

public class LogInfo {

	private String macAddress;
	private ActionEvent eventType;
	private boolean isSuccess = false;
	private String message;
	private String type;
	/**
	 * A raw int with no range check here; it stays 0 until setLogLevel is called.
	 */
	private int logLevel;
	/**
	 * Starts false, so a LogInfo is not marked for saving to a file unless setSaveFile(true) is
	 * called.
	 */
	private boolean isSaveFile = false;

	public ActionEvent getEventType() {
		return eventType;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getMessage() {
		return message;
	}

	public String getType() {
		return type;
	}

	/**
	 * The isSaveFile/setSaveFile and isSuccess/setSuccess pairs follow the JavaBeans boolean
	 * pattern, so bean introspection sees the properties saveFile and success.
	 */
	public boolean isSaveFile() {
		return isSaveFile;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setEventType(ActionEvent eventType) {
		this.eventType = eventType;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSaveFile(boolean isSaveFile) {
		this.isSaveFile = isSaveFile;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "LogInfo [macAddress=" + macAddress + ", eventType=" + eventType + ", isSuccess=" + isSuccess
				+ ", message=" + message + ", type=" + type + ", logLevel=" + logLevel + ", isSaveFile=" + isSaveFile
				+ "]";
	}

}
