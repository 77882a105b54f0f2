package com.calrovia.ble.device;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceConfigState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.gatt.DeviceWorker;

/**
 * What a device session tells its manager: the state of the link and the outcome of a
 * configuration.
 */
public interface DeviceCallback {

	/** macAddress is upper case, without colons. */
	void onConnectStateChanged(String macAddress, DeviceConnectState state, DeviceWorker worker);

	/** errorCode is 0 on success. */
	void onConfigResult(LsDeviceInfo deviceInfo, DeviceConfigState state, int errorCode);
}
