package com.calrovia.ble.bean.constant;

/**
 * Call states of the phone, as TelephonyManager reports them.
 */
public enum PhoneState {
	IDLE,
	RINGING,
	OFFHOOK
}
