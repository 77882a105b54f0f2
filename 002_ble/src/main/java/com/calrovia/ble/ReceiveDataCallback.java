package com.calrovia.ble;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.DataSyncingState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProductUserInfoType;

import java.util.UUID;

/**
 * The app's receiver of what a device sends: here the progress of a history-data sync.
 */
public interface ReceiveDataCallback {

	/**
	 * The history sync of the device with this MAC address is at this state, with progress in
	 * percent (0 at START, 100 at END).
	 */
	void onHistoryDataNotify(String mac, DataSyncingState state, int progress);

	/*
	 * Appended for the data-sync manager (callback2.DeviceManager), which hands the app what its
	 * sessions report. An app takes the events it wants; the others default to taking nothing.
	 */

	/** The link to the device changed state. */
	default void onDeviceConnectStateChange(String mac, DeviceConnectState state) {
	}

	/** The device's information (model, firmware, ...) was read. */
	default void onReceiveDeviceInfo(LsDeviceInfo deviceInfo) {
	}

	/** The user setting of this kind was written to the device. */
	default void onDeviceConfigInfoSettingSuccess(String mac, String deviceId, ProductUserInfoType type) {
	}

	/** The device's call service can take call messages, or can no longer. */
	default void onCallerServiceStateChange(String mac, CallerServiceState state) {
	}

	/** The user info a scale holds, as it sent it. */
	default void onReceiveUserInfo(WeightUserInfo userInfo) {
	}

	/** Another property a scale sent: the parsed value, its kind and, where kept, its bytes as hex. */
	default void onWeightScaleInfoUpdate(Object property, PacketProfile type, String srcData) {
	}

	/** A measurement the session parsed (a weight, a blood pressure, ...). */
	default void onReceiveMeasureData(Object data) {
	}

	/** A packet of measured data from the device, as hex, with the kind of packet that carried it. */
	default void onReceivePacketData(LsDeviceInfo deviceInfo, String hexData, PacketProfile type) {
	}

	/** A value of a realtime measurement (heart rate) as the device sent it, in hex. */
	default void onReceiveRealtimeData(LsDeviceInfo deviceInfo, String hexData, UUID service, UUID characteristic) {
	}
}
