/*
 * Carries one decoded pedometer record through setters only, since the class has no getters. The
 * values leave the object only through toString, which prints every field in declaration order for
 * logging. Each setter stores its argument unchanged, and an unset field keeps Java's default of 0
 * or 0.0.
 */
package com.calrovia.ble.bean;

/**
 * One measurement record of a pedometer: steps, amounts and battery state at utc.
 * sendingPeriod is 1 for records the device uploads on its own (command 57), else 0.
 */
public class PedometerBatching {
	/**
	 * Any int is accepted, and nothing in this class limits it to the 1 or 0 the class comment
	 * names.
	 */
	private int sendingPeriod;
	private int step;
	private long utc;
	private float examout;
	private float calories;
	private int exerciseTime;
	private int distance;
	private int batteryLevel;
	private int sleepStatus;
	private int exerciseIntensityLevel;
	/**
	 * Kept as a float apart from the int batteryLevel, so one record can carry both a level and a
	 * voltage reading.
	 */
	private float batteryVoltage;

	public void setSendingPeriod(int sendingPeriod) {
		this.sendingPeriod = sendingPeriod;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public void setUtc(long utc) {
		this.utc = utc;
	}

	public void setExamout(float examout) {
		this.examout = examout;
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

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public void setSleepStatus(int sleepStatus) {
		this.sleepStatus = sleepStatus;
	}

	public void setExerciseIntensityLevel(int exerciseIntensityLevel) {
		this.exerciseIntensityLevel = exerciseIntensityLevel;
	}

	public void setBatteryVoltage(float batteryVoltage) {
		this.batteryVoltage = batteryVoltage;
	}

	@Override
	public String toString() {
		return "PedometerBatching [sendingPeriod=" + sendingPeriod + ", step=" + step + ", utc=" + utc
				+ ", examout=" + examout + ", calories=" + calories + ", exerciseTime=" + exerciseTime
				+ ", distance=" + distance + ", batteryLevel=" + batteryLevel + ", sleepStatus=" + sleepStatus
				+ ", exerciseIntensityLevel=" + exerciseIntensityLevel + ", batteryVoltage=" + batteryVoltage + "]";
	}
}
