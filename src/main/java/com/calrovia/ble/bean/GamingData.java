/*
 * Gathers one gaming session as it is parsed. Scalar totals come in through setters, and the
 * moving and paused spans are added one at a time in arrival order. There are no getters, so
 * toString is the only way to read the data back out. It prints every field and each span through
 * the list's own toString.
 */
package com.calrovia.ble.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One gaming session: its totals and its moving and paused spans.
 */
public class GamingData {
	private String deviceId;
	private String broadcastId;
	/**
	 * A raw list that keeps spans in the order add was called.
	 */
	private List stateList = new ArrayList();
	private int sportTime;
	private int totalSteps;
	private float totalCalories;
	private int maxHeartRate;
	private int avgHeartRate;
	private float maxSpeed;
	private float avgSpeed;
	private int distance;

	/** Adds the next moving or paused span, in the order the device sent them. */
	public void add(SportsWalkingState state) {
		// There is no null check or de-duplication here: a null or repeated span is kept and
		// appears in toString.
		stateList.add(state);
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}

	public void setSportTime(int sportTime) {
		this.sportTime = sportTime;
	}

	public void setTotalSteps(int totalSteps) {
		this.totalSteps = totalSteps;
	}

	public void setTotalCalories(float totalCalories) {
		this.totalCalories = totalCalories;
	}

	public void setMaxHeartRate(int maxHeartRate) {
		this.maxHeartRate = maxHeartRate;
	}

	public void setAvgHeartRate(int avgHeartRate) {
		this.avgHeartRate = avgHeartRate;
	}

	public void setMaxSpeed(float maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public void setAvgSpeed(float avgSpeed) {
		this.avgSpeed = avgSpeed;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	@Override
	public String toString() {
		// The list's toString prints each span's toString in order, so an unset field prints as
		// null or 0, never as absent.
		return "GamingData [deviceId=" + deviceId + ", broadcastId=" + broadcastId + ", stateList=" + stateList
				+ ", sportTime=" + sportTime + ", totalSteps=" + totalSteps + ", totalCalories=" + totalCalories
				+ ", maxHeartRate=" + maxHeartRate + ", avgHeartRate=" + avgHeartRate + ", maxSpeed=" + maxSpeed
				+ ", avgSpeed=" + avgSpeed + ", distance=" + distance + "]";
	}
}
