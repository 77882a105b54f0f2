package com.calrovia.ble.config2;

import com.calrovia.ble.bean.BleGattUuids;

import java.util.UUID;

/**
 * The GATT characteristics the SDK reads and writes. The values are those of BleGattUuids.
 */
public class GattUuids {
	/** 0x8A21: weight measurement of A2 and generic fat scales. */
	public final static UUID WEIGHT_SCLAE_MEASUREMENT_CHARACTERISTIC_UUID = BleGattUuids.WEIGHT_SCLAE_MEASUREMENT_CHARACTERISTIC_UUID;
	/** 0x8A22: the body composition that follows a weight measurement. */
	public final static UUID WEIGHT_SCLAE_APPEND_MEASUREMENT_CHARACTERISTIC_UUID = BleGattUuids.WEIGHT_SCLAE_APPEND_MEASUREMENT_CHARACTERISTIC_UUID;
	/** 0x8A24: weight measurement of A3 scales. */
	public final static UUID WEIGHT_SCALE_MEASUREMENT_UUID = BleGattUuids.WEIGHT_SCALE_MEASUREMENT_UUID;
	/** 0x8A22, as above, under the A3 name. */
	public final static UUID WEIGHT_SCALE_APPEND_MEASUREMENT_UUID = BleGattUuids.WEIGHT_SCALE_APPEND_MEASUREMENT_UUID;

	/** 0x2902: the descriptor that turns a characteristic's notifications or indications on. */
	public final static UUID DESCRIPTOR_UUID = BleGattUuids.DESCRIPTOR_UUID;
	/** 0x180A: the Device Information service. */
	public final static UUID DEVICEINFO_SERVICE_UUID = BleGattUuids.DEVICEINFO_SERVICE_UUID;
	/** 0x2A25: the serial number of the Device Information service. */
	public final static UUID DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID = BleGattUuids.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID;
	/** 0x8A81: the characteristic that takes the A2/A3 commands. */
	public final static UUID DOWNLOAD_INFORMATION_OR_COMMAND_CHARACTERISTIC_UUID = BleGattUuids.DOWNLOAD_INFORMATION_OR_COMMAND_CHARACTERISTIC_UUID;
	/** 0x7889: the A3 blood-pressure service. */
	public final static UUID BLOOD_PRESSURE_A3_SERVICE_UUID = BleGattUuids.BLOOD_PRESSURE_A3_SERVICE_UUID;
	/**
	 * The Device Information characteristics a session reads, by short name: manufacturer, model,
	 * serial number, hardware, firmware and software revision.
	 */
	public final static java.util.List<String> READ_DEVICE_INFO_CHARACTERISTIC = java.util.Collections.unmodifiableList(
			java.util.Arrays.asList("2A29", "2A24", "2A25", "2A27", "2A26", "2A28"));

	/** The A6 scale's service A600, its command and ACK writes and its voltage and feature reads. */
	public final static UUID DEVICE_SERVICE_UUID_A6 = BleGattUuids.DEVICE_SERVICE_UUID_A6;
	public final static UUID DEVICE_A6_WRITE_DATA_UUID = BleGattUuids.DEVICE_A6_WRITE_DATA_UUID;
	public final static UUID DEVICE_A6_WRITE_ACK_UUID = BleGattUuids.DEVICE_A6_WRITE_ACK_UUID;
	public final static UUID DEVICE_A6_INFO_VOLTAGE_CHARACTERISTIC_UUID = BleGattUuids.DEVICE_A6_INFO_VOLTAGE_CHARACTERISTIC_UUID;
	public final static UUID DEVICE_A6_INFO_FEATURE_CHARACTERISTIC_UUID = BleGattUuids.DEVICE_A6_INFO_FEATURE_CHARACTERISTIC_UUID;
}
