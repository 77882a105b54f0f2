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
}
