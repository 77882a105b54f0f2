package com.calrovia.ble.bean.constant;

/**
 * Whether a device's call (ANCS) service can take call and app messages.
 */
public enum CallerServiceState {
	AVAILABLE,
	UNAVAILABLE
}
