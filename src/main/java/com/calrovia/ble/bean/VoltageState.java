package com.calrovia.ble.bean;

/**
 * The flag of a pedometer's voltage reading (PedometerVoltage): 1 charging, 2 stopped charging, 3
 * low battery, 4 full.
 */
public class VoltageState {

	/** The flag's name for a log line. */
	public static String toString(int flag) {
		switch (flag) {
			case 1:
				return "charging";
			case 2:
				return "stop charging";
			case 3:
				return "low battery";
			case 4:
				return "full charge";
			default:
				return "unknown(" + flag + ")";
		}
	}
}
