package com.calrovia.ble.protocol.callback;

import com.calrovia.ble.core.packet.Packet;

import java.util.Collection;

/**
 * Gets the whole packets a BleConnection put together from a device's notifications.
 */
public abstract class ConnectionListener {

	/** One whole WeChat (AirSync) packet, as upper-case hex. */
	public abstract void onWechatData(String macAddress, String data);

	/*
	 * The frames of an A5 device. A listener of WeChat packets only gets none of them, so these
	 * default to taking nothing.
	 */

	/** The device's login frame. */
	public void onPacket(String macAddress, Packet packet) {
	}

	/** A data frame of the device. */
	public void onDataPackage(String macAddress, Packet packet) {
	}

	/** Frames of the device that no step took. */
	public void onUntreatedPacket(String macAddress, Collection<Packet> packets) {
	}
}
