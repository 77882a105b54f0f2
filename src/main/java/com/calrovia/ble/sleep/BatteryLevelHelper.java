package com.calrovia.ble.sleep;

import com.calrovia.ble.bean.LsDeviceInfo;

/**
 * Battery percent from a pedometer's battery voltage: linear from EMPTY_VOLTAGE (0%) to
 * FULL_VOLTAGE (100%), the range of the 3 V coin cell these devices run on; the same for every
 * device.
 */
public class BatteryLevelHelper {
	public static final float EMPTY_VOLTAGE = 2.0f;
	public static final float FULL_VOLTAGE = 3.0f;

	/** 0..100, rounded; voltages outside the range give 0 or 100. */
	public static int getBatteryPercent(LsDeviceInfo device, float voltage) {
		float share = (voltage - EMPTY_VOLTAGE) / (FULL_VOLTAGE - EMPTY_VOLTAGE);
		return Math.round(Math.max(0f, Math.min(1f, share)) * 100);
	}
}
