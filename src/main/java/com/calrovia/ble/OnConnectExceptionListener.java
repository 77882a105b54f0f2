package com.calrovia.ble;

import com.calrovia.ble.bean.ExcepetionRecord;

/**
 * The app's listener of a device's connection failures, which GattExceptionHandler classifies.
 */
public interface OnConnectExceptionListener {

	/** A failure of a device's connection: its type and the device's firmware and model. */
	void onConnectException(ExcepetionRecord record);
}
