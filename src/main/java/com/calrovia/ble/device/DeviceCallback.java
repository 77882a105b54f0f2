package com.calrovia.ble.device;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.DeviceConfigState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.gatt.DeviceWorker;
import com.calrovia.ble.gatt.GattProtocolHandler;

import java.util.UUID;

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
	 * What a pedometer session tells besides. A manager of devices that send none of it (a
	 * Wi-Fi device) has nothing to take, so these default to taking nothing.
	 */

	/** The device's call (ANCS) service became usable or not. */
	default void onCallerServiceStateChanged(String macAddress, CallerServiceState state) {
	}

	/** Measured data from the device, as hex, with the kind of packet that carried it. */
	default void onDataReceived(LsDeviceInfo deviceInfo, String hexData, PacketProfile profile) {
	}

	/** A value of a realtime measurement (heart rate) as the device sent it, in hex. */
	default void onRealtimeData(LsDeviceInfo deviceInfo, String hexData, UUID serviceUuid, UUID characteristicUuid) {
	}

	/** The session gave up reconnecting: the manager finds the device by scanning again. */
	default void resumeScanning(LsDeviceInfo deviceInfo, DeviceWorker worker) {
	}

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
