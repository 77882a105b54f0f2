package com.calrovia.ble.sleep;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shared date formats.
 */
public class DateFormatUtil {

	/** Time of day to the millisecond, as the action log prints it. */
	public static final SimpleDateFormat hourDateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
}
