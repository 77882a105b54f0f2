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
}
