/*
 * Aborts an in-progress connection attempt on a WifiDeviceConnection while Bluetooth is enabled,
 * and otherwise only logs that the request went unhandled.
 */
package com.calrovia.ble.connection;

import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bluetooth.BleStateManager;
import com.calrovia.ble.core.log.model.LogCategory;

class CancelConnectTask implements Runnable {

	final WifiDeviceConnection connection;

	CancelConnectTask(WifiDeviceConnection connection) {
		this.connection = connection;
	}

	@Override
	public void run() {
		// With Bluetooth off, nothing is cancelled or disconnected, so the attempt is left as it
		// is.
		if (BleStateManager.getInstance().isBluetoothEnabled()) {
			connection.cancelConnecting();
			connection.disconnectWithStatus(DisconnectStatus.CANCEL, -1);
		} else {
			connection.printLogMessage(connection.getSupperLogInfo(connection.deviceId, "unhandle connection request,bluetooth status error..", LogCategory.Reconnect_Message, null, false));
		}

	}

}
