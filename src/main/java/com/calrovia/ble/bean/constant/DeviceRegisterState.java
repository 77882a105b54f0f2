package com.calrovia.ble.bean.constant;

/**
 * Whether the device id the caller gives an A6 scale to register was taken by the caller's side.
 */
public enum DeviceRegisterState {
	REGISTER_SUCCESS,
	REGISTER_FAILED
}
