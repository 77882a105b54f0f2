package com.calrovia.ble.connection.parser;

/**
 * The result an A6 ACK carries: 1 when the packet it answers was taken, 2 when not (the code
 * broadcast.PacketHandler.buildCommand writes).
 */
public enum PacketResult {
	SUCCESS(1),
	FAIL(2);

	private final int code;

	private PacketResult(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
