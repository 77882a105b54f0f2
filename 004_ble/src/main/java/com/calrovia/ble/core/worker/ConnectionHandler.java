package com.calrovia.ble.core.worker;

import java.util.UUID;

/**
 * The device manager's side of the sessions: told what they have written.
 */
public interface ConnectionHandler {

	/** A pushed command was written to the device. */
	void onCommandWritten(String deviceId, byte[] data, UUID serviceUuid, UUID characteristicUuid, String lastAddress);
}
