package com.calrovia.ble;

import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;

/**
 * Told how a device's firmware upgrade goes: each status it reaches and the share of the image
 * written.
 */
public interface OnDeviceUpgradeListener {

	/** code is 0 except for UPGRADE_FAILURE, where it says why. */
	void onDeviceUpdradeStateChange(String macAddress, DeviceUpgradeStatus status, int code);

	/** percent of the image written, 0 to 100. */
	void onDeviceUpgradeProcess(int percent);
}
