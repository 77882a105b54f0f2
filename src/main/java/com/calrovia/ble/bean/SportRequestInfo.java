/*
 * Builds the request that starts or stops a sports mode on the device. cmd is fixed to
 * PUSH_SPORT_REQUEST in the constructor, and state defaults to START but can be switched to STOP.
 * getData packs the command, sport mode and state into a fixed 10-byte frame.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PedometerSportsType;
import com.calrovia.ble.sleep.ByteFormatter;

import java.nio.ByteOrder;

public class SportRequestInfo extends DeviceMessage {

	/**
	 * 运动模式开始
	 */
	public static final int START = 0;
	/**
	 * 运动模式结束
	 */
	public static final int STOP = 1;

	private PedometerSportsType sportMode;

	/**
	 * Sent as the state byte; only START and STOP are defined, but setState accepts any int, and
	 * only its low byte is sent.
	 */
	private int state = START;

	/*
	 * *初始化SportRequestInfo对象
	 * @param sportMode
	 */
	public SportRequestInfo(PedometerSportsType sportMode) {
		this.sportMode = sportMode;
		this.cmd = PacketProfile.PUSH_SPORT_REQUEST.getCommndValue();

	}

	public PedometerSportsType getSportMode() {
		return sportMode;
	}

	/*
	 * *运动模式类型
	 * @param sportMode
	 */
	public void setSportMode(PedometerSportsType sportMode) {
		this.sportMode = sportMode;
	}

	@Override
	public byte[] getData() {
		int position = 0;
		// Frame layout: byte 0 is the command, bytes 1 to 4 are zero, byte 5 is the sport mode,
		// byte 6 is the state and bytes 7 to 9 are zero, so a START request has 0 at index 6.
		byte[] data = new byte[10];
		data[position++] = (byte) cmd;

		// Copies four bytes of the big-endian encoding of 0 into indexes 1 to 4.
		System.arraycopy(ByteFormatter.intToBytes(0, ByteOrder.BIG_ENDIAN), 0, data, position, 4);
		position = position + 4;
		if (sportMode != null) {
			data[position++] = (byte) sportMode.getSportMode();
		} else {
			// A null sport mode falls back to the UNKNOWN code, so the mode byte is always
			// written.
			data[position++] = (byte) PedometerSportsType.UNKNOWN.getSportMode();
		}

		data[position++] = (byte) state;

		// Copies three bytes of the encoded 0 into indexes 7 to 9, ending the frame at its last
		// index.
		System.arraycopy(ByteFormatter.intToBytes(0, ByteOrder.BIG_ENDIAN), 0, data, position, 3);

		return data;
	}

	@Override
	public int getCmd() {
		return cmd;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Prints only the sport mode; state and cmd are left out.
	 */
	@Override
	public String toString() {
		return "SportRequestInfo [sportMode=" + sportMode + "]";
	}

}
