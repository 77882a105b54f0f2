/*
 * Carries one blood-pressure reading as plain fields set one by one: the pressures, the pulse, the
 * unit, the time in two forms, the user and the measurement status. There is also the battery
 * level at reading time. No setter checks or converts its value, so whoever fills the object must
 * keep the unit and the two time fields consistent.
 */
package com.calrovia.ble.bean;

/**
 * A blood-pressure measurement. The pressures are in deviceSelectedUnit ("mmHg" or "kPa"); utc is
 * in seconds.
 */
public class BloodPressureData extends BaseDeviceData {
	private String deviceSn;
	private int systolic;
	private int diastolic;
	/**
	 * Kept in the same unit as systolic and diastolic. Nothing here computes it from them.
	 */
	private int meanArterialPressure;
	private int pulseRate;
	/**
	 * The pressures are read in this unit. A reading with systolic 120 in "mmHg" is a different
	 * reading from 120 in "kPa", and nothing converts between them.
	 */
	private String deviceSelectedUnit;
	/**
	 * utc and date are set independently and are never checked against each other.
	 */
	private long utc;
	private String date;
	/**
	 * It is 0 until set, which cannot be told apart from a user id that really is 0.
	 */
	private int userId;
	/**
	 * null until setMeasurementStatus is called.
	 */
	private BPMeasurementStatus measurementStatus;

	public String getDeviceSn() {
		return deviceSn;
	}

	public void setDeviceSn(String deviceSn) {
		this.deviceSn = deviceSn;
	}

	public int getSystolic() {
		return systolic;
	}

	public void setSystolic(int systolic) {
		this.systolic = systolic;
	}

	public int getDiastolic() {
		return diastolic;
	}

	public void setDiastolic(int diastolic) {
		this.diastolic = diastolic;
	}

	public int getMeanArterialPressure() {
		return meanArterialPressure;
	}

	public void setMeanArterialPressure(int meanArterialPressure) {
		this.meanArterialPressure = meanArterialPressure;
	}

	public int getPulseRate() {
		return pulseRate;
	}

	public void setPulseRate(int pulseRate) {
		this.pulseRate = pulseRate;
	}

	public String getDeviceSelectedUnit() {
		return deviceSelectedUnit;
	}

	public void setDeviceSelectedUnit(String deviceSelectedUnit) {
		this.deviceSelectedUnit = deviceSelectedUnit;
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

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public BPMeasurementStatus getMeasurementStatus() {
		return measurementStatus;
	}

	public void setMeasurementStatus(BPMeasurementStatus measurementStatus) {
		this.measurementStatus = measurementStatus;
	}

	/** The monitor's battery level (percent) when the measurement came, 0 when it was not read. */
	private int battery;

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}
}
