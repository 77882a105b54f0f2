package com.calrovia.ble.utils;

import java.util.Locale;

/**
 * The device id and serial number the SDK keeps, from the serial number string a device reports
 * (characteristic 0x2A25).
 */
public class DeviceSnUtils {

	/** The letters and digits of the serial number, upper case. */
	public static String toDeviceId(String serialNumber) {
		if (serialNumber == null) {
			return null;
		}
		return serialNumber.replaceAll("[^0-9A-Za-z]", "").toUpperCase(Locale.ENGLISH);
	}

	/** The serial number the SDK shows: the device id, which is the serial number reduced. */
	public static String toDeviceSn(String deviceId) {
		return deviceId;
	}
}
