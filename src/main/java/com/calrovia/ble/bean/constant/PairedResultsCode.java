package com.calrovia.ble.bean.constant;

/**
 * The result codes of binding a device, as BleEventCallback.onDeviceCodeReceived gives them.
 */
public enum PairedResultsCode {
	SUCCESS(0),
	FAILED(-1),
	UNKNOWN(-2),
	FAILED_USER_CANCEL(4),
	FAILED_BLUETOOTH_CLOSE(5),
	FAILED_TIMEOUT(9);

	private final int code;

	private PairedResultsCode(int code) {
		this.code = code;
	}

	/** The constant of the code; UNKNOWN for a code that has none. */
	public static PairedResultsCode getValue(int code) {
		for (PairedResultsCode value : values()) {
			if (value.code == code) {
				return value;
			}
		}
		return UNKNOWN;
	}
}
