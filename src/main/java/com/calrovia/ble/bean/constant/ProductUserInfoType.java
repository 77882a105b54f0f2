package com.calrovia.ble.bean.constant;

/**
 * The kinds of user settings written to a product.
 */
public enum ProductUserInfoType {
	PEDOMETER_USER_INFO,
	WEIGHT_USER_INFO,
	VIBRATION_VOICE,
	PEDOMETER_ALARM_CLOCK
}
