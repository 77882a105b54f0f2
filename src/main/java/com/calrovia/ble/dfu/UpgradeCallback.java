package com.calrovia.ble.dfu;

import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.protocol.worker.BaseConnection;

/**
 * Told how a firmware upgrade run by a DeviceUpgrader or DeviceUpgrader2 goes: the statuses it
 * reaches, the device restarting in its bootloader, and the share of the image written.
 */
public interface UpgradeCallback {

	/** code is 0 except for UPGRADE_FAILURE, where it says why. */
	void onUpgradeStatusChanged(BaseConnection upgrader, String macAddress, DeviceUpgradeStatus status, int code);

	/** The device took the upgrade-mode command and restarts in its bootloader: connect it there as UPGRADING. */
	void onEnterUpgradeMode(String macAddress);

	/** percent of the image written, 0 to 100; only rising values come. */
	void onProgressChanged(String macAddress, int percent);
}
