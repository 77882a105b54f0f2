package com.calrovia.ble.utils;

import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.constant.ProtocolType;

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
		PROTOCOLS.put(BleGattUuids.BLOOD_PRESSURE_A3_SERVICE_UUID, ProtocolType.A3);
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
