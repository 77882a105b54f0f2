package com.calrovia.ble.bean.constant;

/**
 * Call states of the phone that a device is told of.
 */
public enum PhoneState {
	RINGING
}
