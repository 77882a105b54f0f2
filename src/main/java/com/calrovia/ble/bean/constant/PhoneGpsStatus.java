package com.calrovia.ble.bean.constant;

/**
 * Whether the phone's GPS can position, as told to a device in sport mode.
 */
public enum PhoneGpsStatus {
	UNAVAILABLE(0),
	AVAILABLE(1);

	private final int value;

	private PhoneGpsStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
