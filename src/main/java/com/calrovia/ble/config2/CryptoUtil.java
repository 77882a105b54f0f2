package com.calrovia.ble.config2;

import com.calrovia.ble.bean.SportNotify;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PedometerSportsType;
import com.calrovia.ble.bean.constant.PhoneGpsStatus;
import com.calrovia.ble.bean.constant.WeekDay;

import java.util.List;

/**
 * Encodes the values the SDK writes to devices.
 */
public class CryptoUtil {

	/** The hour of "HH:mm", or -1 when the text is not such a time. */
	public static int parseHour(String time) {
		return parseTimeField(time, 0);
	}

	/** The minute of "HH:mm", or -1 when the text is not such a time. */
	public static int parseMinute(String time) {
		return parseTimeField(time, 1);
	}

	private static int parseTimeField(String time, int index) {
		if (time == null) {
			return -1;
		}
		String[] fields = time.trim().split(":");
		if (fields.length != 2) {
			return -1;
		}
		try {
			int hour = Integer.parseInt(fields[0].trim());
			int minute = Integer.parseInt(fields[1].trim());
			return index == 0 ? hour : minute;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The answer to a sport-mode notification: [SPORTS_MODE_NOTIFY, request type, sport mode,
	 * sport status], then the phone's GPS status when one is given.
	 */
	public static byte[] encodeSportNotify(SportNotify notify, PhoneGpsStatus gpsStatus) {
		byte[] data = new byte[gpsStatus == null ? 4 : 5];
		PedometerSportsType sportsType = notify.getSportsType() == null ? PedometerSportsType.UNKNOWN : notify.getSportsType();
		data[0] = (byte) PacketProfile.SPORTS_MODE_NOTIFY.getCommndValue();
		data[1] = (byte) notify.getRequestType();
		data[2] = (byte) sportsType.getSportMode();
		data[3] = (byte) notify.getSportStatus();
		if (gpsStatus != null) {
			data[4] = (byte) gpsStatus.getValue();
		}
		return data;
	}

	/** The repeat days of an alarm as one byte: Monday is bit 0, Sunday bit 6. */
	public static byte encodeRepeatDays(List<WeekDay> days) {
		int value = 0;
		if (days != null) {
			for (WeekDay day : days) {
				if (day != null) {
					value |= 1 << day.ordinal();
				}
			}
		}
		return (byte) value;
	}

	/**
	 * A broadcast-ID command for a device that has none yet: the command byte, then four random ID
	 * bytes.
	 */
	public static byte[] getBroadcastId() {
		byte[] id = new byte[4];
		new java.util.Random().nextBytes(id);
		byte[] data = new byte[5];
		data[0] = com.calrovia.ble.bean.BleGattUuids.DOWNLOAD_INFORMATION_BROADCAST_ID_COMMAND;
		System.arraycopy(id, 0, data, 1, id.length);
		return data;
	}

	/** The command that deletes the records a device stores: operating command, delete subcommand. */
	public static byte[] getDeleteUserCommand() {
		return new byte[] { com.calrovia.ble.bean.BleGattUuids.DOWNLOAD_INFORMATION_OPERATING_PRODUCT_COMMAND,
				com.calrovia.ble.bean.BleGattUuids.DOWNLOAD_INFORMATION_OPERATING_PRODUCT_DELETE_ALL_MEMORY_DATA_SUBCOMMAND };
	}

	/** The command that lets a device drop the link. */
	public static byte[] getDisconnectCommand() {
		return new byte[] { com.calrovia.ble.bean.BleGattUuids.DOWNLOAD_INFORMATION_ENABLE_DISCONNECT_COMMAND };
	}

	/** The UTC command: the command byte, then the current UTC time in seconds, 4 bytes big-endian. */
	public static byte[] getUtcTimeCommand() {
		byte[] utc = com.calrovia.ble.sleep.ByteFormatter.intToBytes((int) (System.currentTimeMillis() / 1000));
		byte[] data = new byte[5];
		data[0] = com.calrovia.ble.bean.BleGattUuids.DOWNLOAD_INFORMATION_UTC_COMMAND;
		System.arraycopy(utc, 0, data, 1, utc.length);
		return data;
	}

	/**
	 * The answer to an A2/A3 device's random number: the result command byte, then the four bytes
	 * of the password (hex text) XOR the random number.
	 */
	public static byte[] xorWithKey(String password, byte[] random) {
		byte[] key = com.calrovia.ble.sleep.ByteFormatter.hexToBytes(password);
		byte[] data = new byte[5];
		data[0] = com.calrovia.ble.bean.BleGattUuids.DOWNLOAD_INFORMATION_RESULT_COMMAND;
		for (int i = 0; i < 4; i++) {
			data[i + 1] = (byte) (key[i] ^ random[i]);
		}
		return data;
	}

	/** The broadcast-ID command for a device whose ID is known: the command byte, then the ID (hex text). */
	public static byte[] buildBroadcastIdCommand(String broadcastId) {
		byte[] id = com.calrovia.ble.sleep.ByteFormatter.hexToBytes(broadcastId);
		byte[] data = new byte[id.length + 1];
		data[0] = com.calrovia.ble.bean.BleGattUuids.DOWNLOAD_INFORMATION_BROADCAST_ID_COMMAND;
		System.arraycopy(id, 0, data, 1, id.length);
		return data;
	}

	/**
	 * The command that binds the phone's user to a user number of an A3 device: [0x52 (claim a
	 * user number and set its information), user number, the name in UTF-8].
	 */
	public static byte[] buildBindUserCommand(int userNumber, String userName) {
		byte[] name = userName.getBytes(java.nio.charset.Charset.forName("UTF-8"));
		byte[] data = new byte[name.length + 2];
		data[0] = com.calrovia.ble.bean.BleGattUuids.DOWNLOAD_INFORMATION_CLAIM_USER_NUMBER_AND_SET_INFORMATION_IN_PRODUCT;
		data[1] = (byte) userNumber;
		System.arraycopy(name, 0, data, 2, name.length);
		return data;
	}

	/** The command that releases a user number of an A3 device: [0x53 (delete paired information), user number]. */
	public static byte[] buildUnbindUserCommand(int userNumber) {
		return new byte[] { com.calrovia.ble.bean.BleGattUuids.DOWNLOAD_INFORMATION_DELETE_PAIRED_INFORMATION_COMMAND, (byte) userNumber };
	}

	/** The command that sets the unit a device shows: [0x41 (display and function setting), unit value]. */
	public static byte[] buildDeviceUnitCommand(int unitValue) {
		return new byte[] { com.calrovia.ble.bean.BleGattUuids.DOWNLOAD_INFORMATION_DISPLAY_AND_FUNCTION_COMMAND, (byte) unitValue };
	}

	/*
	 * The A6 scale's commands, each [command (2 bytes, big-endian), body], framed by
	 * broadcast.PacketHandler.encodePacket. An answer of the phone carries the command of the
	 * request it answers (auth, init); the scale's result of a register, bind or unbind carries the
	 * command it answers and 1 (done) or 2 (refused).
	 */
	public static final int A6_START_MEASURE_COMMAND = 0x1004;
	public static final int A6_REGISTER_COMMAND = 0x1005;
	public static final int A6_BIND_COMMAND = 0x1006;
	public static final int A6_UNBIND_COMMAND = 0x1007;
	public static final int A6_USER_INFO_COMMAND = 0x1008;

	private static byte[] a6Command(int command, byte[] body) {
		byte[] data = new byte[body.length + 2];
		data[0] = (byte) (command >> 8);
		data[1] = (byte) command;
		System.arraycopy(body, 0, data, 2, body.length);
		return data;
	}

	/** The answer to the scale's login: 1 accepted or 2 not, the key of the login (6 bytes hex), mode 0 sync, 1 bind, 2 unbind. */
	public static byte[] buildAuthResponse(boolean success, String key, int mode) {
		byte[] body = new byte[8];
		body[0] = (byte) (success ? 1 : 2);
		System.arraycopy(com.calrovia.ble.sleep.ByteFormatter.hexToBytes(key), 0, body, 1, 6);
		body[7] = (byte) mode;
		return a6Command(PacketProfile.DEVICE_A6_RECEIVER_AUTH.getCommndValue(), body);
	}

	/**
	 * The answer to the scale's init request: flags (bit 0 MTU, 1 UTC, 2 time zone, 3 time stamp, as
	 * set), MTU, UTC seconds (4 bytes), time zone, year (2 bytes), month, day, hour, minute,
	 * second; what is not set is 0.
	 */
	public static byte[] buildInitResponse(com.calrovia.ble.bean.WeightInitForA6 config) {
		java.nio.ByteBuffer body = java.nio.ByteBuffer.allocate(14);
		body.put((byte) ((config.isMtu() ? 1 : 0) | (config.isSettingUtc() ? 2 : 0) | (config.isSettingTimeZone() ? 4 : 0)
				| (config.isSettingTimeStamp() ? 8 : 0)));
		body.put((byte) config.getMtu()).putInt(config.getUtc()).put((byte) config.getTimeZone()).putShort((short) config.getYear());
		body.put((byte) config.getMonth()).put((byte) config.getDay()).put((byte) config.getHour()).put((byte) config.getMin())
				.put((byte) config.getSecond());
		return a6Command(PacketProfile.DEVICE_A6_RECEIVER_INIT.getCommndValue(), body.array());
	}

	/** Starts (or stops) a measurement of the user. */
	public static byte[] buildStartMeasure(int userNumber, boolean start) {
		return a6Command(A6_START_MEASURE_COMMAND, new byte[] { (byte) userNumber, (byte) (start ? 1 : 0) });
	}

	/** Registers the device id the caller gave: 1 when the caller took it, 2 not, then the id as a text field. */
	public static byte[] createRegisterPacket(String deviceId, com.calrovia.ble.bean.constant.DeviceRegisterState state) {
		int accepted = com.calrovia.ble.bean.constant.DeviceRegisterState.REGISTER_SUCCESS == state ? 1 : 2;
		return a6Command(A6_REGISTER_COMMAND, com.calrovia.ble.sleep.ByteFormatter.encodeString(deviceId, accepted));
	}

	/** Binds the scale to the user: 1 when the user confirmed, 2 not, then the user number. */
	public static byte[] createBindNoticePacket(com.calrovia.ble.bean.constant.PairedConfirmState state, Integer userNumber) {
		int confirmed = com.calrovia.ble.bean.constant.PairedConfirmState.PAIRING_SUCCESS == state ? 1 : 2;
		return a6Command(A6_BIND_COMMAND, new byte[] { (byte) confirmed, (byte) (userNumber == null ? 0 : userNumber) });
	}

	/** The user's settings for the scale (A6_WEIGHT_SCALE_USER_INFO): the user info command's bytes. */
	public static byte[] createUserInfoPacket(com.calrovia.ble.bean.constant.DeviceConfigInfoType type, com.calrovia.ble.bean.WeightUserInfo userInfo) {
		return a6Command(A6_USER_INFO_COMMAND, userInfo.getBytes());
	}

	/** Unbinds the user from the scale. */
	public static byte[] createUnbindNoticePacket(com.calrovia.ble.bean.constant.BindUserState user) {
		return a6Command(A6_UNBIND_COMMAND, new byte[] { (byte) user.getUserNumber() });
	}
}
