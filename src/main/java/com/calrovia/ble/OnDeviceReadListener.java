package com.calrovia.ble;

/**
 * Told the battery voltage read from a device.
 */
public interface OnDeviceReadListener {

	/**
	 * The read's bytes, the voltage flag (VoltageState) and the voltage in volts; null, -1, -1
	 * when the read failed.
	 */
	void onDeviceVoltageValue(byte[] data, int flag, float voltage);

	/*
	 * Appended for the 001 pedometer session, which tells the battery's charge too: percent is
	 * the device's own where its flag says it sends one, else taken from the voltage; -1 when the
	 * read failed. A listener that needs no percentage gets the call above.
	 */
	default void onDeviceVoltageValue(byte[] data, int flag, float voltage, int percent) {
		onDeviceVoltageValue(data, flag, voltage);
	}
}
