package com.calrovia.ble.gatt;

import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;

/**
 * What the device manager asks of every device worker.
 */
public interface WorkerCallbacks {

	DeviceConnectState getConnectState();

	DeviceUpgradeStatus getUpgradeStatus();

	int getReconnectCount();

	/** The device's address. */
	String getDeviceMac();
}
