package com.calrovia.ble.bean.constant;

/**
 * Which of a device's services a session uses.
 */
public enum GattServiceType {
	ALL,
	CALL_SERVICE,
	USER_DEFINED
}
