package com.calrovia.ble.sleep;

import android.bluetooth.BluetoothGatt;

import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.bean.constant.TimePeriod;
import com.calrovia.ble.bluetooth.gatt.model.GattCharacteristicInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

/**
 * Text forms of the values the SDK logs and sends to devices.
 */
public class UuidFormatter {

	/**
	 * The head of a user-info segment that the phone sends to a pedometer: the phone's current
	 * UTC time in seconds, as eight upper-case hex digits.
	 */
	public static String segmentHeader() {
		return String.format(Locale.ENGLISH, "%08X", System.currentTimeMillis() / 1000);
	}

	/**
	 * The 16-bit short name of a UUID, four upper-case hex digits ("8AB1" for
	 * 00008ab1-0000-1000-8000-00805f9b34fb), the name the SDK's characteristic lists use.
	 */
	public static String toShortString(UUID uuid) {
		if (uuid == null) {
			return null;
		}
		return String.format(Locale.ENGLISH, "%04X", (uuid.getMostSignificantBits() >>> 32) & 0xFFFF);
	}

	/** A UUID for a log line: its short name when it is in the Bluetooth base UUID, else in full. */
	public static String format(UUID uuid) {
		if (uuid == null) {
			return "null";
		}
		boolean base = uuid.getLeastSignificantBits() == 0x800000805F9B34FBL
				&& (uuid.getMostSignificantBits() & 0xFFFF0000FFFFFFFFL) == 0x1000L;
		return base ? toShortString(uuid) : uuid.toString();
	}

	/** Which BluetoothGatt object a callback came on, for a log line. */
	public static String format(BluetoothGatt gatt) {
		if (gatt == null) {
			return "null";
		}
		return "BluetoothGatt@" + Integer.toHexString(System.identityHashCode(gatt));
	}

	/** The characteristics found at discovery: the device, then service/characteristic names. */
	public static String formatServices(BluetoothGatt gatt, Queue queue) {
		StringBuilder text = new StringBuilder();
		if (gatt != null && gatt.getDevice() != null) {
			text.append(gatt.getDevice().getAddress()).append(' ');
		}
		for (Object item : queue) {
			GattCharacteristicInfo info = (GattCharacteristicInfo) item;
			text.append(format(info.getServiceUuid())).append('/').append(format(info.getCharacteristicUuid())).append(';');
		}
		return text.toString();
	}

	/** A characteristic step for a log line, in lower case. */
	public static String formatStatus(CharacteristicStatus status) {
		return status == null ? "null" : status.name().toLowerCase(Locale.ENGLISH);
	}

	/** A time in milliseconds as local "yyyy-MM-dd HH:mm:ss". */
	public static String formatTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(time));
	}

	/**
	 * How long from start to end: up to 5 s, up to 600 s, or longer; UNKNOWN when start is unset
	 * or after end.
	 */
	public static TimePeriod getTimePeriod(long start, long end) {
		if (start <= 0 || end < start) {
			return TimePeriod.UNKNOWN;
		}
		long span = end - start;
		if (span <= 5 * 1000) {
			return TimePeriod.PERIOD_5;
		}
		if (span <= 600 * 1000) {
			return TimePeriod.PERIOD_600;
		}
		return TimePeriod.PERIOD_MAX;
	}

	/** Service UUIDs for a log line, by their short names. */
	public static String describeServices(List services) {
		StringBuilder text = new StringBuilder("[");
		for (int i = 0; services != null && i < services.size(); i++) {
			text.append(i == 0 ? "" : ",").append(format((UUID) services.get(i)));
		}
		return text.append(']').toString();
	}

	/**
	 * The characteristics (GattCharacteristicInfo) a pedometer session enables at connect for its
	 * protocol: those of its data service (A5, or the WeChat service for the WeChat protocols)
	 * and of the ANCS (call) service. Heart rate and the rest wait for their own requests.
	 */
	public static Queue<GattCharacteristicInfo> filterServices(Queue queue, ProtocolType protocolType) {
		UUID dataService = ProtocolType.A5 == protocolType ? BleGattUuids.PEDOMETER_SERVICE_UUID_A5
				: BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT;
		Queue<GattCharacteristicInfo> result = new LinkedList<GattCharacteristicInfo>();
		for (Object item : queue) {
			GattCharacteristicInfo info = (GattCharacteristicInfo) item;
			if (dataService.equals(info.getServiceUuid()) || BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID.equals(info.getServiceUuid())) {
				result.add(info);
			}
		}
		return result;
	}

	/**
	 * The characteristics of one kind: CALL_SERVICE those of the ANCS (call) service,
	 * USER_DEFINED the others (the data characteristics), ALL every one.
	 */
	public static Queue<GattCharacteristicInfo> filterByServiceType(Queue queue, GattServiceType serviceType) {
		Queue<GattCharacteristicInfo> result = new LinkedList<GattCharacteristicInfo>();
		for (Object item : queue) {
			GattCharacteristicInfo info = (GattCharacteristicInfo) item;
			boolean call = BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID.equals(info.getServiceUuid());
			if (GattServiceType.ALL == serviceType || (GattServiceType.CALL_SERVICE == serviceType) == call) {
				result.add(info);
			}
		}
		return result;
	}

	/** The pedometer's voltage characteristic (FCC8) in the queue, or null. */
	public static GattCharacteristicInfo findVoltageCharacteristic(Queue queue) {
		return findCharacteristic(queue, BleGattUuids.PEDOMETER_ANCS_READ_CHARACTERISTIC_UUID);
	}

	/** The heart-rate measurement characteristic (2A37) in the queue, or null. */
	public static GattCharacteristicInfo findHeartRateCharacteristic(Queue queue) {
		return findCharacteristic(queue, BleGattUuids.STANDARD_HEART_RATE_MEASUREMENT_UUID);
	}

	private static GattCharacteristicInfo findCharacteristic(Queue queue, UUID characteristic) {
		for (Object item : queue == null ? new LinkedList() : queue) {
			if (characteristic.equals(((GattCharacteristicInfo) item).getCharacteristicUuid())) {
				return (GattCharacteristicInfo) item;
			}
		}
		return null;
	}

	/** The head of the queue, left in it; null for a missing or empty queue. */
	public static GattCharacteristicInfo nextCharacteristic(Queue queue) {
		return queue == null ? null : (GattCharacteristicInfo) queue.peek();
	}

	/** A link's state change for a log line: the device, the GATT status (new state) and the gatt. */
	public static String format(BluetoothGatt gatt, int status, int newState, String macAddress) {
		return macAddress + "; gattStatus=" + status + "(" + newState + "); obj=" + format(gatt);
	}

	/** Discovered services (UUIDs) for a log line, by their short names. */
	public static String formatServices(java.util.List<UUID> services) {
		StringBuilder text = new StringBuilder();
		for (UUID service : services) {
			text.append(format(service)).append(';');
		}
		return text.toString();
	}

	/** The phone's offset from UTC now, in quarter hours (UTC+8 is 32). */
	public static int getTimeZone() {
		return java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (15 * 60 * 1000);
	}

	/* Appended for the 001 call and pedometer sessions, whose queues hold BluetoothGattCharacteristic. */

	/** As filterServices, for the characteristics (BluetoothGattCharacteristic) a 001 session discovered. */
	public static Queue<android.bluetooth.BluetoothGattCharacteristic> filterCharacteristics(Queue queue, ProtocolType protocolType) {
		UUID dataService = ProtocolType.A5 == protocolType ? BleGattUuids.PEDOMETER_SERVICE_UUID_A5
				: BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT;
		Queue<android.bluetooth.BluetoothGattCharacteristic> result = new LinkedList<android.bluetooth.BluetoothGattCharacteristic>();
		for (Object item : queue) {
			UUID service = ((android.bluetooth.BluetoothGattCharacteristic) item).getService().getUuid();
			if (dataService.equals(service) || BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID.equals(service)) {
				result.add((android.bluetooth.BluetoothGattCharacteristic) item);
			}
		}
		return result;
	}

	/** As filterByServiceType, for the characteristics (BluetoothGattCharacteristic) a 001 session discovered. */
	public static Queue<android.bluetooth.BluetoothGattCharacteristic> filterCharacteristics(Queue queue, GattServiceType serviceType) {
		Queue<android.bluetooth.BluetoothGattCharacteristic> result = new LinkedList<android.bluetooth.BluetoothGattCharacteristic>();
		for (Object item : queue) {
			boolean call = BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID.equals(((android.bluetooth.BluetoothGattCharacteristic) item).getService().getUuid());
			if (GattServiceType.ALL == serviceType || (GattServiceType.CALL_SERVICE == serviceType) == call) {
				result.add((android.bluetooth.BluetoothGattCharacteristic) item);
			}
		}
		return result;
	}

	/** Characteristics (BluetoothGattCharacteristic) for a log line: service/characteristic short names. */
	public static String describeQueue(Queue queue) {
		StringBuilder text = new StringBuilder();
		for (Object item : queue) {
			android.bluetooth.BluetoothGattCharacteristic characteristic = (android.bluetooth.BluetoothGattCharacteristic) item;
			text.append(format(characteristic.getService().getUuid())).append('/').append(format(characteristic.getUuid())).append(';');
		}
		return text.toString();
	}

	/**
	 * A device address in one form, upper case with colons, so that two spellings of it match:
	 * "aabbccddeeff" and "AA:BB:CC:DD:EE:FF" both give the latter. Null stays null.
	 */
	public static String formatMacAddress(String macAddress) {
		if (macAddress == null) {
			return null;
		}
		String address = macAddress.toUpperCase(Locale.ENGLISH);
		if (address.length() != 12 || address.indexOf(':') >= 0) {
			return address;
		}
		StringBuilder text = new StringBuilder(address);
		for (int i = 10; i > 0; i -= 2) {
			text.insert(i, ':');
		}
		return text.toString();
	}
}
