package com.calrovia.ble.bean.constant;

/**
 * An input a device asks the caller for during pairing: a device id to register (CMD_DEVICE_ID),
 * the random number the device shows (CMD_RANDOM_NUMBER).
 */
public enum OperationCommand {
	CMD_DEVICE_ID,
	CMD_RANDOM_NUMBER
}
