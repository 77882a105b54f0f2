/*
 * Holds one decoded pedometer record filled by setters. Only sleep status, intensity level and
 * battery voltage have getters; getDate formats the time, and toString prints the fields for
 * logging. getDate depends on setUtc having run first: until then utc is 0 and the date shown is
 * the epoch in the phone's local time zone.
 */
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
	/**
	 * getDate multiplies this by 1000 because Date takes milliseconds. The product is a long, so
	 * large second counts do not overflow.
	 */
	private long utc;
	private int sleepStatus;
	private int intensityLevel;
	private String deviceSn;
	private String broadcastId;
	private String deviceId;
	private int walkSteps;
	private float examount;
	private float calories;
	private int exerciseTime;
	private int distance;
	private int battery;
	private float batteryVoltage;
	private int batteryPercent;

	public void setUtc(long utc) {
		this.utc = utc;
	}

	public String getDate() {
		// A new SimpleDateFormat is built on each call with the default locale and time zone, so
		// the same utc prints differently on phones set to different zones. For example, utc 0
		// prints as 1970-01-01 08:00:00 where the zone is UTC+8.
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

	public void setDeviceSn(String deviceSn) {
		this.deviceSn = deviceSn;
	}

	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setWalkSteps(int walkSteps) {
		this.walkSteps = walkSteps;
	}

	public void setExamount(float examount) {
		this.examount = examount;
	}

	public void setCalories(float calories) {
		this.calories = calories;
	}

	public void setExerciseTime(int exerciseTime) {
		this.exerciseTime = exerciseTime;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public float getBatteryVoltage() {
		return batteryVoltage;
	}

	public void setBatteryVoltage(float batteryVoltage) {
		this.batteryVoltage = batteryVoltage;
	}

	public void setBatteryPercent(int batteryPercent) {
		this.batteryPercent = batteryPercent;
	}

	@Override
	public String toString() {
		return "PedometerData [deviceSn=" + deviceSn + ", broadcastId=" + broadcastId + ", deviceId=" + deviceId
				+ ", walkSteps=" + walkSteps + ", utc=" + utc + ", examount=" + examount + ", calories=" + calories
				+ ", exerciseTime=" + exerciseTime + ", distance=" + distance + ", battery=" + battery
				+ ", sleepStatus=" + sleepStatus + ", intensityLevel=" + intensityLevel + ", batteryVoltage="
				+ batteryVoltage + ", batteryPercent=" + batteryPercent + "]";
	}
}
