package com.calrovia.ble.bean.constant;

/**
 * What a pedometer's sport-mode notification asks of the phone, by the request type it carries:
 * 1 a running track, for which the phone tells its GPS state.
 */
public enum SportsMode {
	RUNNING_LOCUS(1);

	private final int value;

	private SportsMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
