package com.calrovia.ble.sleep;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Byte and hex conversions for the values read from and written to devices. Multi-byte values are
 * big-endian unless an order is given; the BLE characteristic fields (status, timestamp) are
 * little-endian as the Bluetooth specification lays them out.
 */
public class ByteFormatter {

	/** Unsigned value of one byte. */
	public static int toUnsigned(byte b) {
		return b & 0xFF;
	}

	/** Big-endian unsigned value of up to four bytes. */
	public static int bytesToInt(byte[] bytes) {
		int value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/** Unsigned little-endian value of the first one or two bytes, as in a BLE flags field. */
	public static int bytesToShort(byte[] bytes) {
		int value = 0;
		for (int i = Math.min(bytes.length, 2) - 1; i >= 0; i--) {
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}

	public static short toShort(byte[] bytes, ByteOrder order) {
		return ByteBuffer.wrap(bytes).order(order).getShort();
	}

	/** Two bytes, big-endian. */
	public static byte[] shortToBytes(short value) {
		return ByteBuffer.allocate(2).putShort(value).array();
	}

	/** Four bytes, big-endian. */
	public static byte[] intToBytes(int value) {
		return intToBytes(value, ByteOrder.BIG_ENDIAN);
	}

	public static byte[] intToBytes(int value, ByteOrder order) {
		return ByteBuffer.allocate(4).order(order).putInt(value).array();
	}

	/**
	 * Two hex digits a byte, most significant first. Odd-length text is read as if it had a
	 * leading '0', so Long.toHexString output of any value parses.
	 */
	public static byte[] hexToBytes(String hex) {
		if (hex.length() % 2 != 0) {
			hex = "0" + hex;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/** Upper-case hex, two digits a byte; null gives null. */
	public static String toHexString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			builder.append(String.format(Locale.ENGLISH, "%02X", b & 0xFF));
		}
		return builder.toString();
	}

	/**
	 * A BLE Date Time (year uint16 little-endian, month, day, hours, minutes, seconds) as
	 * "yyyy-MM-dd HH:mm:ss".
	 */
	public static String bytesToTimestamp(byte[] bytes) {
		int year = (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8);
		return String.format(Locale.ENGLISH, "%04d-%02d-%02d %02d:%02d:%02d", year,
				bytes[2] & 0xFF, bytes[3] & 0xFF, bytes[4] & 0xFF, bytes[5] & 0xFF, bytes[6] & 0xFF);
	}
}
