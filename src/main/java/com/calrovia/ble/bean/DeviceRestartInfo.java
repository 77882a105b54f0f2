/*
 * Builds a fixed three-byte device message with the push-device-message command, type 0x04 and a
 * zero length, because the message carries no payload.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PacketProfile;

public class DeviceRestartInfo extends DeviceMessage {
	private final static int type = 0x04;
	private final static int length = 0x00;

	public DeviceRestartInfo() {
		this.cmd = PacketProfile.PUSH_DEVICE_MESSAGE.getCommndValue();
	}
	
	@Override
	public byte[] getData() {
		byte[] value = new byte[3];
		// Each cast keeps only the low eight bits of its value.
		value[0] = (byte) cmd;
		value[1] = (byte) type;
		value[2] = (byte) length;
		return value;
	}

	@Override
	public int getCmd() {
		return this.cmd;
	}
}
