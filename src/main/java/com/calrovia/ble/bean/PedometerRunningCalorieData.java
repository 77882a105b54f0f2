/*
 * Gathers one batch of running calories. Setters store the ids, start utc, interval and counts,
 * addCalorie appends float values in arrival order, and getCalories returns them. The class has no
 * toString.
 */
package com.calrovia.ble.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Calories a pedometer counted while running: one value a delta utc from utc on.
 */
public class PedometerRunningCalorieData {
	protected String deviceId;
	protected String broadcastId;
	protected long utc;
	protected int deltaUtc;
	protected int remainCount;
	protected int currentUploadingCount;
	protected List calories = new ArrayList();
	protected Date measureTime;

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}

	public void setUtc(long utc) {
		this.utc = utc;
	}

	public void setDeltaUtc(int deltaUtc) {
		this.deltaUtc = deltaUtc;
	}

	public void setRemainCount(int remainCount) {
		this.remainCount = remainCount;
	}

	public void setCurrentUploadingCount(int currentUploadingCount) {
		this.currentUploadingCount = currentUploadingCount;
	}

	public void addCalorie(float calorie) {
		// The float is autoboxed to Float in the raw list.
		calories.add(calorie);
	}

	public List getCalories() {
		// Returns the live list itself, so changes made by the caller show up here.
		return calories;
	}
}
