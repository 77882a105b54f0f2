package com.calrovia.ble.sleep;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.zip.CRC32;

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

	/** As hexToBytes, but null when the text is null or not hex. */
	public static byte[] hexStringToBytes(String hex) {
		if (hex == null || !hex.matches("[0-9a-fA-F]*")) {
			return null;
		}
		return hexToBytes(hex);
	}

	/** The text with '0' appended up to the given length. */
	public static String padTo(String text, int length) {
		StringBuilder builder = new StringBuilder(text);
		while (builder.length() < length) {
			builder.append('0');
		}
		return builder.toString();
	}

	/** The CRC-32 of the bytes that the hex text holds, as eight hex digits. */
	public static String computeChecksum(String hex) {
		CRC32 crc = new CRC32();
		crc.update(hexToBytes(hex));
		return String.format(Locale.ENGLISH, "%08X", crc.getValue());
	}

	/** Whether two hex checksums are the same value, whatever their case. */
	public static boolean verifyChecksum(String checksum, String expected) {
		return checksum != null && checksum.equalsIgnoreCase(expected);
	}

	/** A text field written to a device: [kind, length, UTF-8 bytes]. */
	public static byte[] encodeString(String text, int kind) {
		byte[] bytes = text.getBytes(Charset.forName("UTF-8"));
		byte[] data = new byte[bytes.length + 2];
		data[0] = (byte) kind;
		data[1] = (byte) bytes.length;
		System.arraycopy(bytes, 0, data, 2, bytes.length);
		return data;
	}

	/** The longest start of the text whose UTF-8 encoding fits in maxBytes. */
	public static String truncate(String text, int maxBytes) {
		int end = 0;
		int size = 0;
		while (end < text.length()) {
			int next = text.offsetByCodePoints(end, 1);
			size += text.substring(end, next).getBytes(Charset.forName("UTF-8")).length;
			if (size > maxBytes) {
				break;
			}
			end = next;
		}
		return text.substring(0, end);
	}

	/** The text a device information string holds (UTF-8); null gives null. */
	public static String bytesToString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		return new String(bytes, Charset.forName("UTF-8"));
	}

	/** The text with '0' put in front of it up to the given length. */
	public static String fillZero(String text, int length) {
		StringBuilder builder = new StringBuilder(text);
		while (builder.length() < length) {
			builder.insert(0, '0');
		}
		return builder.toString();
	}
}
