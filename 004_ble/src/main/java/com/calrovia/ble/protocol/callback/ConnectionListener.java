package com.calrovia.ble.protocol.callback;

/**
 * Gets the whole packets a BleConnection put together from a device's notifications.
 */
public abstract class ConnectionListener {

	/** One whole WeChat (AirSync) packet, as upper-case hex. */
	public abstract void onWechatData(String macAddress, String data);
}
