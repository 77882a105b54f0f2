package com.calrovia.ble.callback;

/**
 * What the SDK is doing with a device.
 */
public enum DeviceState {
	FREE,
	PAIRING,
	SYNCING,
	ENTER_UPGRADE_MODE,
	UPGRADING,
	CONFIG_WIFI_PASSWORD
}
