package com.calrovia.ble.bean.constant;

/**
 * Vibration patterns of a wristband.
 */
public enum VibrationMode {
	CONTINUOUS_VIBRATION,
	INTERMITTENT_VIBRATION1,
	INTERMITTENT_VIBRATION2,
	INTERMITTENT_VIBRATION3,
	INTERMITTENT_VIBRATION4
}
