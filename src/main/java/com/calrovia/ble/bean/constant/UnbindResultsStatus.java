package com.calrovia.ble.bean.constant;

/**
 * The result codes of unbinding a device, as BleEventCallback.onDeviceStatusReceived gives them.
 */
public enum UnbindResultsStatus {
	SUCCESS(0),
	FAILED(-1),
	UNKNOWN(-2),
	FAILED_USER_CANCEL(4),
	FAILED_BLUETOOTH_CLOSE(5),
	FAILED_TIMEOUT(8);

	private final int code;

	private UnbindResultsStatus(int code) {
		this.code = code;
	}

	/** The constant of the code; UNKNOWN for a code that has none. */
	public static UnbindResultsStatus getValue(int code) {
		for (UnbindResultsStatus value : values()) {
			if (value.code == code) {
				return value;
			}
		}
		return UNKNOWN;
	}
}
