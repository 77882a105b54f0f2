package com.calrovia.ble.bean.constant;

/**
 * Vibration patterns of a wristband, with the code each has on the wire.
 */
public enum VibrationMode {
	CONTINUOUS_VIBRATION(0),
	INTERMITTENT_VIBRATION1(1),
	INTERMITTENT_VIBRATION2(2),
	INTERMITTENT_VIBRATION3(3),
	INTERMITTENT_VIBRATION4(4);

	private final int value;

	private VibrationMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
