package com.calrovia.ble.broadcast;

import com.calrovia.ble.core.base.BleBaseManager;

import java.util.UUID;

public abstract class DataParser extends BleBaseManager{
	
	
	
	/**
	 * Returns null unless a subclass overrides it.
	 */
	public byte[] buildPayload(String macAddress, byte[] message, String msgId) {
		return null;
	}

	public abstract  void onDataChanged(UUID characteristic, byte[] value, String deviceMac);
	

	/** An A6 scale's voltage read (A640): the voltage in mV, 2 bytes big-endian, in volts; -1 when shorter. */
	public static float parseVoltage(byte[] data) {
		if (data == null || data.length < 2) {
			return -1;
		}
		return (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) / 1000f;
	}

	/**
	 * What an A6 scale pushes of itself (a user-info packet, the content after its command): the
	 * user info, in the layout the phone writes it (WeightUserInfo.getBytes), of the device; null
	 * when too short.
	 */
	public static com.calrovia.ble.bean.BaseDeviceProperty parseDeviceProperty(com.calrovia.ble.bean.constant.PacketProfile profile,
			byte[] data, com.calrovia.ble.bean.LsDeviceInfo deviceInfo) {
		com.calrovia.ble.bean.WeightUserInfo userInfo = com.calrovia.ble.sleep.UserInfoParser.parseWeightUserInfo(data);
		if (userInfo != null && deviceInfo != null) {
			userInfo.setDeviceId(deviceInfo.getDeviceId());
		}
		return userInfo;
	}
}
