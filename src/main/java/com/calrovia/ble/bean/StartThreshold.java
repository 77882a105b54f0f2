/*
 * Message that pushes a starting-step threshold to the device as a 10-byte frame: a command byte,
 * a threshold byte, then eight zero bytes.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PacketProfile;

public class StartThreshold extends DeviceMessage {

	private int value;

	public StartThreshold(int value) {
		this.value = value;
		// Stores the fixed command value in cmd, which getData writes as byte 0.
		this.cmd = getCmd();
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	@Override
	public int getCmd() {
		return PacketProfile.PUSH_STARTING_STEP_THRESHOLD.getCommndValue();
	}

	@Override
	public byte[] getData() {

		byte[] data = new byte[10];
		data[0] = (byte) cmd;
		// Only the low 8 bits are sent, so a value of 300 goes out as 44.
		data[1] = (byte) value;
		byte[] reserve = new byte[8];
		System.arraycopy(reserve, 0, data, 2, reserve.length);
		return data;
	}

	@Override
	public String toString() {
		return "StartThreshold [value=" + value + "]";
	}

}
