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
}
