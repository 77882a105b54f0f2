package com.calrovia.ble.bean;

import com.calrovia.ble.sleep.ByteFormatter;

import java.util.Calendar;

/**
 * A BLE Date Time value (year uint16 little-endian, month, day, hours, minutes, seconds), read as
 * the phone's local time.
 */
public class CurrentTime {

	private final byte[] data;

	public CurrentTime(byte[] data) {
		this.data = data;
	}

	/** Seconds since 1970-01-01 UTC. */
	public long getUtc() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(ByteFormatter.bytesToShort(data), (data[2] & 0xFF) - 1, data[3] & 0xFF, data[4] & 0xFF,
				data[5] & 0xFF, data[6] & 0xFF);
		return calendar.getTimeInMillis() / 1000;
	}

	/** "yyyy-MM-dd HH:mm:ss". */
	public String getTime() {
		return ByteFormatter.bytesToTimestamp(data);
	}

	/**
	 * The phone's local time as a Current Time value: the Date Time above, then the day of the
	 * week (1 Monday .. 7 Sunday), fractions256 and the adjust reason (both 0).
	 */
	public static byte[] getCurrentTime() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		return new byte[] { (byte) year, (byte) (year >> 8), (byte) (calendar.get(Calendar.MONTH) + 1),
				(byte) calendar.get(Calendar.DAY_OF_MONTH), (byte) calendar.get(Calendar.HOUR_OF_DAY),
				(byte) calendar.get(Calendar.MINUTE), (byte) calendar.get(Calendar.SECOND),
				(byte) (dayOfWeek == Calendar.SUNDAY ? 7 : dayOfWeek - 1), 0, 0 };
	}
}
