package com.calrovia.ble.core.gatt.record;

/**
 * How a device's connection failed, as GattConnectionMonitor classifies it. The value is what
 * the app's ExcepetionRecord carries.
 */
public enum ConnectExceptionType {
	/** The link went down after it had been up. */
	ABNORMAL_DISCONNECTED(1),
	/** The connect failed although a scan had seen the device. */
	CONNECT_FAILURE_WITH_SCAN_RESULT(2),
	/** The connect failed and no scan had seen the device. */
	CONNECT_FAILURE_WITHOUT_SCAN_RESULT(3),
	/** GATT status 257: the phone's GATT resources are taken. */
	GATT_RESOURCE_BLOCKING(4),
	/** The link came up and went down at once, again and again. */
	FREQUENTLY_DISCONNECTED(5);

	private final int value;

	private ConnectExceptionType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
