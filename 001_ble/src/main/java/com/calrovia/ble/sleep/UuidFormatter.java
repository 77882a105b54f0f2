package com.calrovia.ble.sleep;

import java.util.Locale;

/**
 * Text forms of the values the SDK logs and sends to devices.
 */
public class UuidFormatter {

	/**
	 * The head of a user-info segment that the phone sends to a pedometer: the phone's current
	 * UTC time in seconds, as eight upper-case hex digits.
	 */
	public static String segmentHeader() {
		return String.format(Locale.ENGLISH, "%08X", System.currentTimeMillis() / 1000);
	}
}
