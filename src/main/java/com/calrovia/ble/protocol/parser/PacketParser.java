package com.calrovia.ble.protocol.parser;

import com.calrovia.ble.broadcast.ParseResultListener;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.UUID;

/**
 * Joins the notifications of a WeChat (AirSync) device into whole frames: a frame starts with
 * FE01 and its bytes 2-3 give its whole length, header included. Each whole frame goes to the
 * listener's onStringResult as upper-case hex; a notification that should start a frame and does
 * not begin with the header is handed on as "" (the listener logs it).
 */
public class PacketParser {

	private static final String FRAME_HEADER = "FE01";

	private final String macAddress;
	private final ParseResultListener listener;
	/** The hex of the frame being joined; empty while waiting for a frame's first notification. */
	private final StringBuilder frame = new StringBuilder();
	/** The length of the frame being joined, in hex characters. */
	private int frameLength;

	public PacketParser(String macAddress, ParseResultListener listener) {
		this.macAddress = macAddress;
		this.listener = listener;
	}

	public void parseData(UUID characteristicUuid, byte[] data) {
		String hex = ByteFormatter.toHexString(data);
		if (frame.length() == 0) {
			if (hex.length() < 8 || !hex.startsWith(FRAME_HEADER)) {
				listener.onStringResult(macAddress, "");
				return;
			}
			frameLength = Integer.parseInt(hex.substring(4, 8), 16) * 2;
		}
		frame.append(hex);
		if (frame.length() >= frameLength) {
			// Bytes beyond the stated length are dropped.
			String packet = frame.substring(0, frameLength);
			frame.setLength(0);
			listener.onStringResult(macAddress, packet);
		}
	}
}
