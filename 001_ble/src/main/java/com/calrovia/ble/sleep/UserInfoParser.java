package com.calrovia.ble.sleep;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns values that devices send into the SDK's objects.
 */
public class UserInfoParser {

	/**
	 * A device time zone: hex text counting quarter hours from 48 (UTC), so "50" is UTC+8 and
	 * "2c" UTC-1; gives the offset in hours.
	 */
	public static float parseTimeZone(String hex) {
		return (Integer.parseInt(hex, 16) - 48) / 4f;
	}

	/** A UTC time in seconds as local time in the given pattern. */
	public static String formatUtc(long utc, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(utc * 1000));
	}
}
