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
}
