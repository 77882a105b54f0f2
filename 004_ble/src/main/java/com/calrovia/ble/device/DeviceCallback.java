package com.calrovia.ble.device;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceConfigState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.gatt.DeviceWorker;
import com.calrovia.ble.gatt.GattProtocolHandler;

/**
 * What a device session tells its manager: the state of the link and the outcome of a
 * configuration.
 */
public interface DeviceCallback {

	/** macAddress is upper case, without colons. */
	void onConnectStateChanged(String macAddress, DeviceConnectState state, DeviceWorker worker);

	/** errorCode is 0 on success. */
	void onConfigResult(LsDeviceInfo deviceInfo, DeviceConfigState state, int errorCode);

	/*
	 * What an upgrade session tells its manager. A session that runs no upgrade never calls
	 * these, so a manager of such sessions need not answer them.
	 */

	/** code is 0 except for UPGRADE_FAILURE, where it says why. */
	default void onUpgradeStatusChange(GattProtocolHandler worker, String macAddress, DeviceUpgradeStatus status, int code) {
	}

	/** frameNumber of the image's frameCount frames is being written; the image is imageSize bytes. */
	default void onUpgradeProgress(String macAddress, int imageSize, int frameCount, int frameNumber) {
	}

	/** The device took the upgrade-mode command and dropped the link to restart in its bootloader. */
	default void onDeviceEnterUpgradeMode(String macAddress) {
	}
}
