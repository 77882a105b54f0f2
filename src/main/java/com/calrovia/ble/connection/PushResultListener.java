/*
 * Finishes a push request for a WifiDeviceConnection. Success and failure are handled alike: each
 * reports result 0 if reportSuccess is set and -1 otherwise, then sends the next queued command.
 */
package com.calrovia.ble.connection;

import com.calrovia.ble.BasePushListener;

class PushResultListener extends BasePushListener {

	final WifiDeviceConnection connection;

	PushResultListener(WifiDeviceConnection connection) {
		this.connection = connection;
	}
    
    @Override
    public void onFailure(int errorCode) {
    	super.onFailure(errorCode);
		// The reported code depends only on reportSuccess, not on errorCode.
		if (connection.reportSuccess) {
			connection.notifyDeviceResult(connection.deviceInfo,
					0);
		} else {
			connection.notifyDeviceResult(connection.deviceInfo,
					-1);
		}
		connection.sendCommand(connection.nextCommand());
    }
    
    @Override
    public void onSuccess(String responseData) {
    	super.onSuccess(responseData);
		if (connection.reportSuccess) {
			connection.notifyDeviceResult(connection.deviceInfo,
					0);
		} else {
			connection.notifyDeviceResult(connection.deviceInfo,
					-1);
		}
		connection.sendCommand(connection.nextCommand());
    }
	
}
