package com.calrovia.ble.connection.session;

import com.calrovia.ble.broadcast.ParseResultListener;

/**
 * Hands what a ProtocolConnection's DeviceDataParser makes of the device's records (weight,
 * blood pressure, ... objects) to the connection's caller.
 */
class ParseResultHandler extends ParseResultListener {

	final ProtocolConnection owner;

	ParseResultHandler(ProtocolConnection connection) {
		this.owner = connection;
	}

	@Override
	public void onObjectResult(String macAddress, Object data) {
		if (owner.getEventCallback() != null) {
			owner.getEventCallback().onDeviceDataReceived(owner.deviceInfo, data);
		}
	}
}
