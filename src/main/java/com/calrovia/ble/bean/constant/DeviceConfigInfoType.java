package com.calrovia.ble.bean.constant;

/**
 * The kinds of settings written to a device, each a key of its configuration bytes or result.
 */
public enum DeviceConfigInfoType {
	A2_PEDOMETER_USER_MESSAGE,
	A2_PEDOMETER_WEEK_TARGET_STATE,
	A2_PEDOMETER_CURRENT_STATE,
	A2_PEDOMETER_UNIT_CONVERSION,
	A6_WEIGHT_SCALE_USER_INFO,
	CLEAR_USER_RECORDS,
	UPDATE_DEVICE_UNIT
}
