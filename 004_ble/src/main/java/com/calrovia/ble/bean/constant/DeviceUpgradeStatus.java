package com.calrovia.ble.bean.constant;

/**
 * The state of a device's firmware upgrade, as a session reports it.
 */
public enum DeviceUpgradeStatus {
	UNKNOWN,
	UPGRADING,
	UPGRADE_SUCCESS,
	UPGRADE_FAILURE
}
