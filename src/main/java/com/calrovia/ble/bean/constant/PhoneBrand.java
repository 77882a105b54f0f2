package com.calrovia.ble.bean.constant;

/**
 * The maker of the phone, where the SDK treats it differently.
 */
public enum PhoneBrand {
	UNKNOWN,
	SAMSUNG
}
