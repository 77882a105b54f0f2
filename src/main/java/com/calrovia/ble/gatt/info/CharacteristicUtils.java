package com.calrovia.ble.gatt.info;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

/**
 * What a discovered characteristic allows, from its properties, and where it is.
 */
public class CharacteristicUtils {

	/** The first characteristic with this UUID in the services, in their order; null when none has it. */
	public static BluetoothGattCharacteristic findCharacteristic(List<BluetoothGattService> services, UUID uuid) {
		if (services == null || uuid == null) {
			return null;
		}
		for (BluetoothGattService service : services) {
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
			if (characteristic != null) {
				return characteristic;
			}
		}
		return null;
	}

	public static boolean isReadable(BluetoothGattCharacteristic characteristic) {
		return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
	}

	/** Writable with or without a response. */
	public static boolean isWritable(BluetoothGattCharacteristic characteristic) {
		return (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
	}

	/** Whether the characteristic can notify or indicate its value. */
	public static boolean isEnableNotification(BluetoothGattCharacteristic characteristic) {
		return (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
				| BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0;
	}
}
