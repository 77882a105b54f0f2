package com.calrovia.ble.gatt;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.core.gatt.record.ConnectExceptionType;
import com.calrovia.ble.core.gatt.record.ConnectionRecord;

/**
 * Told by a GattConnectionMonitor how a connect attempt of its device failed.
 */
public interface ConnectExceptionCallback {

	void onConnectException(ConnectExceptionType type, ConnectionRecord record, LsDeviceInfo deviceInfo);
}
