package com.calrovia.ble.bean.constant;

/**
 * Whether the user confirmed a pairing on the device.
 */
public enum PairedConfirmState {
	PAIRING_SUCCESS,
	PAIRING_FAILED
}
