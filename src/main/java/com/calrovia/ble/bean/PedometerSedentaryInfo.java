/*
 * Carries the settings of a sedentary reminder: whether it is on, the start and end of its window
 * as strings, a time value, the repeat days, and how the device should vibrate. Every field is
 * read and written through a plain getter and setter with no validation or conversion, so the
 * format and range of each value are left to whoever fills or reads the object.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.VibrationMode;

import java.util.List;

public class PedometerSedentaryInfo {
	private boolean enableSedentaryReminder;

	/**
	 * The window bounds are kept as text; nothing here parses them or checks that the start comes
	 * before the end.
	 */
	private String reminderStartTime;
	private String reminderEndTime;
	private int enableSedentaryTime;
	private int vibrationDuration;
	/**
	 * The repeat days are a raw list stored by reference, so a caller that changes the list after
	 * setRepeatDay also changes this setting.
	 */
	private List repeatDay;
	private VibrationMode vibrationMode;

	/**
	 * Two separate intensity values are kept alongside vibrationMode, and neither has a range
	 * check here.
	 */
	private int vibrationIntensity1;
	private int vibrationIntensity2;

	

	public int getVibrationDuration() {
		return vibrationDuration;
	}

	public void setVibrationDuration(int vibrationDuration) {
		this.vibrationDuration = vibrationDuration;
	}

	public List getRepeatDay() {
		return repeatDay;
	}

	public void setRepeatDay(List repeatDay) {
		this.repeatDay = repeatDay;
	}

	public boolean isEnableSedentaryReminder() {
		return enableSedentaryReminder;
	}

	public void setEnableSedentaryReminder(boolean enableSedentaryReminder) {
		this.enableSedentaryReminder = enableSedentaryReminder;
	}

	public String getReminderStartTime() {
		return reminderStartTime;
	}

	public void setReminderStartTime(String reminderStartTime) {
		this.reminderStartTime = reminderStartTime;
	}

	public String getReminderEndTime() {
		return reminderEndTime;
	}

	public void setReminderEndTime(String reminderEndTime) {
		this.reminderEndTime = reminderEndTime;
	}

	public VibrationMode getVibrationMode() {
		return vibrationMode;
	}

	public void setVibrationMode(VibrationMode vibrationMode) {
		this.vibrationMode = vibrationMode;
	}

	public int getVibrationIntensity1() {
		return vibrationIntensity1;
	}

	public void setVibrationIntensity1(int vibrationIntensity1) {
		this.vibrationIntensity1 = vibrationIntensity1;
	}

	public int getVibrationIntensity2() {
		return vibrationIntensity2;
	}

	public void setVibrationIntensity2(int vibrationIntensity2) {
		this.vibrationIntensity2 = vibrationIntensity2;
	}
	
	public int getEnableSedentaryTime() {
		return enableSedentaryTime;
	}

	public void setEnableSedentaryTime(int enableSedentaryTime) {
		this.enableSedentaryTime = enableSedentaryTime;
	}

	@Override
	public String toString() {
		return "PedometerSedentaryInfo [enableSedentaryReminder="
				+ enableSedentaryReminder + ", reminderStartTime="
				+ reminderStartTime + ", reminderEndTime=" + reminderEndTime
				+ ", enableSedentaryTime=" + enableSedentaryTime
				+ ", vibrationDuration=" + vibrationDuration + ", repeatDay="
				+ repeatDay + ", vibrationMode=" + vibrationMode
				+ ", vibrationIntensity1=" + vibrationIntensity1
				+ ", vibrationIntensity2=" + vibrationIntensity2 + "]";
	}
}
