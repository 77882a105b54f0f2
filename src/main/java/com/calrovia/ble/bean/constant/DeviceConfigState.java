package com.calrovia.ble.bean.constant;

/**
 * The outcome of configuring a device (its Wi-Fi network).
 */
public enum DeviceConfigState {
	CONFIG_SUCCESS,
	CONFIG_FAILURE
}
