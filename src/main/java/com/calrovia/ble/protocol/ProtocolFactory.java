package com.calrovia.ble.protocol;

import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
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

	/**
	 * A pedometer's protocol from the services it lets the session enable: the A5 service gives
	 * A5; else the WeChat service gives WECHAT_CALL_PEDOMETER beside the ANCS (call) service and
	 * WECHAT_PEDOMETER without it; anything else UNKNOWN.
	 */
	public ProtocolType parseProtocol(List<UUID> services) {
		if (services == null) {
			return ProtocolType.UNKNOWN;
		}
		if (services.contains(BleGattUuids.PEDOMETER_SERVICE_UUID_A5)) {
			return ProtocolType.A5;
		}
		if (services.contains(BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT)) {
			if (services.contains(BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID)) {
				return ProtocolType.WECHAT_CALL_PEDOMETER;
			}
			return ProtocolType.WECHAT_PEDOMETER;
		}
		return ProtocolType.UNKNOWN;
	}

	/**
	 * Whether a pedometer session can write this push, as its protocol writes them: an A5 device
	 * takes every push; a WeChat device the ANCS and call messages, a call pedometer also the
	 * alarm clock and the call reminder. A session on the call service alone writes only the
	 * ANCS and call messages and the alarm clock.
	 */
	public static boolean isPushSupported(ProtocolType protocolType, GattServiceType serviceType, PacketProfile profile) {
		boolean message = PacketProfile.PUSH_ANCS_MESSAGE == profile || PacketProfile.PUSH_CALL_MESSAGE == profile;
		if (GattServiceType.CALL_SERVICE == serviceType) {
			return message || PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER == profile;
		}
		if (ProtocolType.A5 == protocolType) {
			return true;
		}
		if (ProtocolType.WECHAT_CALL_PEDOMETER == protocolType) {
			return message || PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER == profile
					|| PacketProfile.PUSH_CALLS_TO_REMIND_TO_PEDOMETER == profile;
		}
		return ProtocolType.WECHAT_PEDOMETER == protocolType && message;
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

	/* Appended for the data-sync manager's device choice (callback2.DeviceDiscoveryCallback). */

	/** Whether the map holds no device: null, empty, or only null entries. */
	public static boolean isEmpty(java.util.Map<String, com.calrovia.ble.bean.LsDeviceInfo> devices) {
		if (devices == null) {
			return true;
		}
		for (com.calrovia.ble.bean.LsDeviceInfo device : devices.values()) {
			if (device != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the SDK can sync the device's data: it has a valid address and its protocol has a
	 * data-sync step queue (QueueFactory.createDataSyncQueue).
	 */
	public boolean isResolvable(com.calrovia.ble.bean.LsDeviceInfo device) {
		return device != null && android.bluetooth.BluetoothAdapter.checkBluetoothAddress(device.getMacAddress())
				&& com.calrovia.ble.config2.protocol.QueueFactory.createDataSyncQueue(device) != null;
	}
}
