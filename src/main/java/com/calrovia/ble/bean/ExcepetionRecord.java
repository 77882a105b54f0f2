package com.calrovia.ble.bean;

/**
 * A connection failure of a device as the app gets it: the ConnectExceptionType's value and the
 * device's firmware version and model number (null when unknown).
 */
public class ExcepetionRecord {

	private final int exceptionType;
	private final String firmwareVersion;
	private final String modelNumber;

	public ExcepetionRecord(int exceptionType, String firmwareVersion, String modelNumber) {
		this.exceptionType = exceptionType;
		this.firmwareVersion = firmwareVersion;
		this.modelNumber = modelNumber;
	}

	public int getExceptionType() {
		return exceptionType;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public String getModelNumber() {
		return modelNumber;
	}
}
