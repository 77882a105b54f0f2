package com.calrovia.ble.bean.constant;

/**
 * Where a connection is in reading, enabling or disabling the characteristics it found.
 */
public enum CharacteristicStatus {
	UNKNOWN,
	READ_CHARACTERISTIC,
	READ_DONE,
	ENABLE_CHARACTERISTIC,
	ENABLE_DONE,
	DISABLE_CHARACTERISTIC,
	DISABLE_DONE,
	WRITE_CHARACTERISTIC
}
