/*
 * Holds one height reading as plain fields: the serial, the value in its unit, and the time both
 * in seconds and as text. Setters store values as given, without converting units.
 */
package com.calrovia.ble.bean;

/**
 * A height measurement, in unit ("m" or "inch"); utc is in seconds.
 */
public class HeightData extends BaseDeviceData {
	private String deviceSn;
	private float height;
	/**
	 * A height of 1.75 means metres only when this is "m"; nothing converts to "inch".
	 */
	private String unit;
	/**
	 * Kept apart from date; neither is derived from the other.
	 */
	private long utc;
	private String date;

	public String getDeviceSn() {
		return deviceSn;
	}

	public void setDeviceSn(String deviceSn) {
		this.deviceSn = deviceSn;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public long getUtc() {
		return utc;
	}

	public void setUtc(long utc) {
		this.utc = utc;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
