package com.calrovia.ble.protocol.connection;

import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.protocol.callback.ConnectionListener;
import com.calrovia.ble.sleep.ByteFormatter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Puts a device's WeChat (AirSync) packets together from its notifications. A packet starts
 * with FE 01 and its whole length in bytes (two bytes, big-endian), then the command id and
 * sequence (two bytes each) and the body; a packet longer than one notification arrives in
 * several. Each whole packet goes to the listener as hex.
 */
public class BleConnection {

	private final String macAddress;
	private final ConnectionListener listener;
	private final ByteArrayOutputStream packet = new ByteArrayOutputStream();
	private int packetLength;

	public BleConnection(String macAddress, ConnectionListener listener) {
		this.macAddress = macAddress;
		this.listener = listener;
	}

	/**
	 * One notification of the characteristic. Bytes that come when no packet is open and do
	 * not start one are dropped.
	 */
	public void handleReceivedData(UUID characteristic, byte[] value) {
		if (value == null || value.length == 0) {
			return;
		}
		if (packet.size() == 0) {
			if (value.length < 4 || value[0] != (byte) 0xFE || value[1] != 0x01) {
				BleLogger.log(this, "not the start of a packet, dropped: " + ByteFormatter.toHexString(value), 1);
				return;
			}
			packetLength = ((value[2] & 0xFF) << 8) | (value[3] & 0xFF);
		}
		packet.write(value, 0, value.length);
		if (packet.size() >= packetLength) {
			byte[] whole = Arrays.copyOf(packet.toByteArray(), packetLength);
			packet.reset();
			listener.onWechatData(macAddress, ByteFormatter.toHexString(whole));
		}
	}
}
