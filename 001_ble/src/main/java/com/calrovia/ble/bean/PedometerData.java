package com.calrovia.ble.bean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One pedometer record. utc is in seconds; getDate gives it as local "yyyy-MM-dd HH:mm:ss".
 * sleepStatus is 0 none, 1 falling asleep, 2 asleep, 3 woken; intensityLevel is one digit, 0 deep
 * sleep, 1 light sleep and higher awake.
 */
public class PedometerData {
	private long utc;
	private int sleepStatus;
	private int intensityLevel;

	public void setUtc(long utc) {
		this.utc = utc;
	}

	public String getDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(utc * 1000));
	}

	public int getSleepStatus() {
		return sleepStatus;
	}

	public void setSleepStatus(int sleepStatus) {
		this.sleepStatus = sleepStatus;
	}

	public int getIntensityLevel() {
		return intensityLevel;
	}

	public void setIntensityLevel(int intensityLevel) {
		this.intensityLevel = intensityLevel;
	}

	private String deviceSn;
	private String broadcastId;
	private String deviceId;

	public void setDeviceSn(String deviceSn) {
		this.deviceSn = deviceSn;
	}

	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
