package com.calrovia.ble.bean.constant;

/**
 * The state of a device's firmware upgrade, as a session reports it.
 */
public enum DeviceUpgradeStatus {
	UNKNOWN,
	CONNECT_DEVICE,
	ENTER_UPGRADE_MODE,
	CONNECT_UPGRADE_MODE_DEVICE,
	UPGRADING,
	UPGRADE_SUCCESS,
	UPGRADE_FAILURE
}
