package com.calrovia.ble.message;

import java.util.Arrays;

/**
 * Cuts a call-service (ANCS) message into the writes that carry it, 20 bytes each at most (a
 * pedometer's 0xA1 message is written back to it this way).
 */
public class MessageSplitter {

	private static final MessageSplitter INSTANCE = new MessageSplitter();

	public static MessageSplitter getInstance() {
		return INSTANCE;
	}

	public byte[][] split(byte[] message) {
		byte[][] writes = new byte[(message.length + 19) / 20][];
		for (int i = 0; i < writes.length; i++) {
			writes[i] = Arrays.copyOfRange(message, i * 20, Math.min(message.length, i * 20 + 20));
		}
		return writes;
	}
}
