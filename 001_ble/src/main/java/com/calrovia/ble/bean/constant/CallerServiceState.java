package com.calrovia.ble.bean.constant;

/**
 * Whether a device's call-reminder service can take the phone's call and message pushes.
 */
public enum CallerServiceState {
	AVAILABLE,
	UNAVAILABLE
}
