package com.calrovia.ble.utils;

import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.PedometerVoltage;
import com.calrovia.ble.bean.SportNotify;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.PedometerSportsType;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.sleep.BatteryLevelHelper;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * What a device's GATT service and firmware tell about it: its protocol and how many users it
 * holds.
 */
public class FirmwareUtils {

	/**
	 * The protocol each device service speaks. The A3 services, the generic fat, kitchen, command
	 * start blood-pressure, WeChat and A6 services by their names; the first-generation measurement
	 * services (weight, pedometer, height, blood pressure) speak A2.
	 */
	private static final Map<UUID, ProtocolType> PROTOCOLS = new HashMap<UUID, ProtocolType>();

	static {
		PROTOCOLS.put(BleGattUuids.WEIGHT_SCALE_SERVICE_UUID, ProtocolType.A2);
		PROTOCOLS.put(BleGattUuids.PEDOMETER_SERVICE_UUID, ProtocolType.A2);
		PROTOCOLS.put(BleGattUuids.HEIGHT_SERVICE_UUID, ProtocolType.A2);
		PROTOCOLS.put(BleGattUuids.BLOOD_PRESSURE_SERVICE_UUID, ProtocolType.A2);
		PROTOCOLS.put(BleGattUuids.FAT_SCALE_A3_SERVICE_UUID, ProtocolType.A3);
		PROTOCOLS.put(BleGattUuids.FAT_SCALE_A3_SALTER_SERVICE_UUID, ProtocolType.A3);
		PROTOCOLS.put(BleGattUuids.FAT_SCALE_A3_PHILIPS_SERVICE_UUID, ProtocolType.A3);
		PROTOCOLS.put(BleGattUuids.BLOOD_PRESSURE_A3_PHILIPS_SERVICE_UUID, ProtocolType.A3);
		PROTOCOLS.put(BleGattUuids.FAT_SCALE_2_A3_PHILIPS_SERVICE_UUID, ProtocolType.A3);
		PROTOCOLS.put(BleGattUuids.GENERIC_FAT_SCALE_SERVICE_UUID, ProtocolType.GENERIC_FAT);
		PROTOCOLS.put(BleGattUuids.KITCHEN_SCALE_SERVICE_UUID, ProtocolType.KITCHEN_PROTOCOL);
		PROTOCOLS.put(BleGattUuids.BLOOD_PRESSURE_SERVICE_UUID_COMMAND_START, ProtocolType.BLOOD_PRESSURE_COMMAND_START_PROTOCOL);
		PROTOCOLS.put(BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT, ProtocolType.WECHAT);
		PROTOCOLS.put(BleGattUuids.DEVICE_SERVICE_UUID_A6, ProtocolType.A6);
	}

	/** The protocol of a device service, or null for a service the SDK does not drive. */
	public static ProtocolType getProtocolType(UUID service) {
		return service == null ? null : PROTOCOLS.get(service);
	}

	/**
	 * How many users a device holds: a weight or fat scale (device type "01" or "02") 8, any
	 * other device 1. (A6 devices are set to 5 by their caller.)
	 */
	public static int getMaxUserQuantity(String firmwareVersion, String deviceType) {
		if ("01".equals(deviceType) || "02".equals(deviceType)) {
			return 8;
		}
		return 1;
	}

	/**
	 * The pedometer services: the A5 service speaks A5, the ANCS (call) service the call
	 * pedometer's protocol, the Bluetooth heart-rate service the standard profile.
	 */
	static {
		PROTOCOLS.put(BleGattUuids.PEDOMETER_SERVICE_UUID_A5, ProtocolType.A5);
		PROTOCOLS.put(BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID, ProtocolType.WECHAT_CALL_PEDOMETER);
		PROTOCOLS.put(BleGattUuids.STANDARD_HEART_RATE_SERVICE_UUID, ProtocolType.STANDARD);
	}

	/**
	 * A pedometer's voltage read (FCC8): [flag, voltage in mV (2 bytes, big-endian)], the flag as
	 * PedometerVoltage has it (1 charging .. 4 full); the percentage after BatteryLevelHelper.
	 * Null for fewer than 3 bytes.
	 */
	public static PedometerVoltage parseVoltage(byte[] data) {
		if (data == null || data.length < 3) {
			return null;
		}
		float volts = (((data[1] & 0xFF) << 8) | (data[2] & 0xFF)) / 1000f;
		return new PedometerVoltage(data[0] & 0xFF, volts, BatteryLevelHelper.getBatteryPercent(null, volts));
	}

	/**
	 * A sport-mode notification, hex [command, request type, sport mode, sport status] (the layout
	 * of its answer, CryptoUtil.encodeSportNotify); null when shorter or not hex.
	 */
	public static SportNotify parseSportsMode(String hex) {
		byte[] data = ByteFormatter.hexStringToBytes(hex);
		if (data == null || data.length < 4) {
			return null;
		}
		SportNotify notify = new SportNotify();
		notify.setRequestType(data[1] & 0xFF);
		notify.setSportsType(PedometerSportsType.UNKNOWN);
		for (PedometerSportsType type : PedometerSportsType.values()) {
			if (type.getSportMode() == (data[2] & 0xFF)) {
				notify.setSportsType(type);
			}
		}
		notify.setSportStatus(data[3] & 0xFF);
		notify.setData(data);
		return notify;
	}

	/**
	 * The setting a device's config upload names by its command byte (hex): 04 user message, 05
	 * current state, 06 week target; null for any other.
	 */
	public static DeviceConfigInfoType parseConfigInfoType(String hex) {
		int command = Integer.parseInt(hex, 16);
		if (command == BleGattUuids.DOWNLOAD_INFORMATION_USER_MESSAGE_COMMAND) {
			return DeviceConfigInfoType.A2_PEDOMETER_USER_MESSAGE;
		}
		if (command == BleGattUuids.DOWNLOAD_INFORMATION_CURRENT_STATE_COMMAND) {
			return DeviceConfigInfoType.A2_PEDOMETER_CURRENT_STATE;
		}
		if (command == BleGattUuids.DOWNLOAD_INFORMATION_TARGET_STATE) {
			return DeviceConfigInfoType.A2_PEDOMETER_WEEK_TARGET_STATE;
		}
		return null;
	}

	/** A device in its bootloader serves the DFU service, which speaks the upgrade protocol. */
	static {
		PROTOCOLS.put(BleGattUuids.DEVICE_DFU_SERVICE_UUID, ProtocolType.UPGRADE);
	}

	/**
	 * The standard (Bluetooth SIG) blood-pressure monitor: its Blood Pressure service 0x1810 and
	 * Current Time service 0x1805 speak STANDARD. The A3 blood-pressure service speaks A3.3, the A3
	 * version that starts a measurement on command (0x58).
	 */
	static {
		PROTOCOLS.put(com.calrovia.ble.device.BloodPressureUuids.SERVICE, ProtocolType.STANDARD);
		PROTOCOLS.put(com.calrovia.ble.device.CurrentTimeUuids.SERVICE, ProtocolType.STANDARD);
		PROTOCOLS.put(BleGattUuids.BLOOD_PRESSURE_A3_SERVICE_UUID, ProtocolType.A3_3);
	}
}
