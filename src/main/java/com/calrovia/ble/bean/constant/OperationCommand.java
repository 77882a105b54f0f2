package com.calrovia.ble.bean.constant;

/**
 * An input a device asks the caller for during pairing: a device id to register (CMD_DEVICE_ID),
 * the random number the device shows (CMD_RANDOM_NUMBER).
 */
public enum OperationCommand {
	CMD_DEVICE_ID,
	CMD_RANDOM_NUMBER;

	/** The command's code as the app is given it: 1 for CMD_DEVICE_ID, 2 for CMD_RANDOM_NUMBER. */
	public int getValue() {
		return ordinal() + 1;
	}
}
