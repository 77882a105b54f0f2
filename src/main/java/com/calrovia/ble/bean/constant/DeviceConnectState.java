package com.calrovia.ble.bean.constant;

/**
 * The state of the link to a device: CONNECTED_GATT once the link is up, CONNECTED_SUCCESS once
 * the session can talk to the device.
 */
public enum DeviceConnectState {
	UNKNOWN,
	CONNECTING,
	CONNECTED_GATT,
	CONNECTED_SUCCESS,
	CONNECTED_FAILED,
	DISCONNECTED
}
