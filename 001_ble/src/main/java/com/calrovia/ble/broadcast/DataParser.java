package com.calrovia.ble.broadcast;

import com.calrovia.ble.core.base.BleBaseManager;

import java.util.UUID;

public abstract class DataParser extends BleBaseManager{
	
	
	
	/**
	 * Returns null unless a subclass overrides it.
	 */
	public byte[] buildPayload(String macAddress, byte[] message, String msgId) {
		return null;
	}

	public abstract  void onDataChanged(UUID characteristic, byte[] value, String deviceMac);
	
}
