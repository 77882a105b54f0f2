package com.calrovia.ble.protocol;

import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.utils.FirmwareUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Which GATT services and characteristics the SDK drives: the services whose protocol it speaks,
 * and the characteristics it reads (device information, the pedometer voltage).
 */
public class ProtocolFactory {

	private static final ProtocolFactory INSTANCE = new ProtocolFactory();

	private final Set<UUID> readCharacteristics = new HashSet<UUID>(Arrays.asList(
			BleGattUuids.DEVICEINFO_SERVICE_MANUFACTURER_CHARACTERISTIC_UUID,
			BleGattUuids.DEVICEINFO_SERVICE_MODEL_CHARACTERISTIC_UUID,
			BleGattUuids.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID,
			BleGattUuids.DEVICEINFO_SERVICE_HARDWARE_REVISION_CHARACTERISTIC_UUID,
			BleGattUuids.DEVICEINFO_SERVICE_FIRMWARE_REVISION_CHARACTERISTIC_UUID,
			BleGattUuids.DEVICEINFO_SERVICE_SOFTWARE_REVISION_CHARACTERISTIC_UUID,
			BleGattUuids.PEDOMETER_ANCS_READ_CHARACTERISTIC_UUID));

	public static ProtocolFactory getInstance() {
		return INSTANCE;
	}

	/** A service with a protocol of the SDK (FirmwareUtils.getProtocolType). */
	public boolean isSupportedService(UUID service) {
		return FirmwareUtils.getProtocolType(service) != null;
	}

	/** A characteristic whose value the SDK reads. */
	public boolean isSupportedCharacteristic(UUID characteristic) {
		return readCharacteristics.contains(characteristic);
	}

	/** Whether any of the discovered services (UUIDs) has a protocol of the SDK. */
	public boolean isSupportedService(List services) {
		for (Object service : services) {
			if (service instanceof UUID && isSupportedService((UUID) service)) {
				return true;
			}
		}
		return false;
	}

	/** The protocol of the first discovered service (UUIDs, in order) that has one; UNKNOWN when none has. */
	public ProtocolType resolveProtocolType(List services) {
		for (Object service : services) {
			ProtocolType type = service instanceof UUID ? FirmwareUtils.getProtocolType((UUID) service) : null;
			if (type != null) {
				return type;
			}
		}
		return ProtocolType.UNKNOWN;
	}
}
