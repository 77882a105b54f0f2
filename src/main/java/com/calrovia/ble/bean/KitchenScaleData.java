/*
 * Holds one kitchen-scale reading as plain fields: the serial, the weight in its unit, and the
 * time both in seconds and as text. Setters store values unchanged.
 */
package com.calrovia.ble.bean;

/**
 * A kitchen-scale reading, in unit ("g" or "oz"); utc is in seconds.
 */
public class KitchenScaleData extends BaseDeviceData {
	private String deviceSn;
	private float weight;
	/**
	 * The weight is read in this unit, "g" or "oz". Nothing here converts between them.
	 */
	private String unit;
	/**
	 * Set independently of date, so the two can disagree if filled from different sources.
	 */
	private long utc;
	private String date;

	public String getDeviceSn() {
		return deviceSn;
	}

	public void setDeviceSn(String deviceSn) {
		this.deviceSn = deviceSn;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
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
