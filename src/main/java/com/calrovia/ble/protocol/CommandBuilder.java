package com.calrovia.ble.protocol;

import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.protocol.connection.BleConnection;
import com.calrovia.ble.sleep.ByteFormatter;

/**
 * The data of the A5 frames a pedometer session answers with (BleConnection frames them). Values
 * of more than one byte are big-endian.
 */
public class CommandBuilder {

	/**
	 * The answer to the device's login: its command (BleConnection.LOGIN_COMMAND), the status
	 * ("01" accepted, "00" refused), then the 2 bytes (hex) it names.
	 */
	public static byte[] buildAuthResponse(String status, String address) {
		byte[] named = ByteFormatter.hexToBytes(address);
		return new byte[] {(byte) BleConnection.LOGIN_COMMAND, (byte) Integer.parseInt(status, 16), named[0], named[1]};
	}

	/** The confirm of a data frame: the command confirmed (the first byte of the hex), the status. */
	public static byte[] buildDataConfirm(String status, String command) {
		return new byte[] {(byte) Integer.parseInt(command.substring(0, 2), 16), (byte) Integer.parseInt(status, 16)};
	}

	/**
	 * The answer to the device's info request: PEDOMETER_DEVIE_INFO, the weight in kg x100 (2
	 * bytes), the height in m x100 (2 bytes), the week's target steps (4 bytes).
	 */
	public static byte[] buildUserInfo(PedometerUserInfo userInfo) {
		byte[] weight = ByteFormatter.shortToBytes((short) Math.round(userInfo.getWeight() * 100));
		byte[] height = ByteFormatter.shortToBytes((short) Math.round(userInfo.getHeight() * 100));
		byte[] steps = ByteFormatter.intToBytes(userInfo.getWeekTargetSteps());
		return new byte[] {(byte) PacketProfile.PEDOMETER_DEVIE_INFO.getCommndValue(), weight[0], weight[1], height[0],
				height[1], steps[0], steps[1], steps[2], steps[3]};
	}

	/** The user a device is told of when the app gave none: 60 kg, 1.70 m, 70000 steps a week. */
	public static PedometerUserInfo defaultUserInfo() {
		PedometerUserInfo userInfo = new PedometerUserInfo();
		userInfo.setWeight(60f);
		userInfo.setHeight(1.7f);
		userInfo.setWeekTargetSteps(70000);
		return userInfo;
	}
}
