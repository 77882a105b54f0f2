package com.calrovia.ble.gatt;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.core.gatt.record.ConnectExceptionType;
import com.calrovia.ble.core.gatt.record.ConnectionRecord;

/**
 * The monitors' callback in GattExceptionHandler: each failure is reported to the app through
 * the handler's reportException.
 */
class ConnectExceptionDispatcher implements ConnectExceptionCallback {

	private final GattExceptionHandler handler;

	ConnectExceptionDispatcher(GattExceptionHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onConnectException(ConnectExceptionType type, ConnectionRecord record, LsDeviceInfo deviceInfo) {
		handler.reportException(type, deviceInfo);
	}
}
