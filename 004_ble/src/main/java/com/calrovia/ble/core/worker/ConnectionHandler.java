package com.calrovia.ble.core.worker;

import com.calrovia.ble.bean.AppMessage;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.PacketProfile;

import java.util.UUID;

/**
 * The device manager's side of the sessions: told what they have written.
 */
public interface ConnectionHandler {

	/** A pushed command was written to the device. */
	void onCommandWritten(String deviceId, byte[] data, UUID serviceUuid, UUID characteristicUuid, String lastAddress);

	/** A push reached the device: it answered it, or needs no answer. */
	void onPushCompleted(String deviceId, PacketProfile profile);

	/** A push was not written: 7 not connected, 8 not supported, 24 link lost. */
	void onPushFailure(String deviceId, PacketProfile profile, int errorCode);

	/** The device's answer about an app message pushed to it. */
	void onMessage(String deviceId, AppMessage message);

	/** A setting the device uploaded, as hex, and its kind. */
	void onDeviceConfigInfo(String deviceId, String hexData, DeviceConfigInfoType type);
}
