/*
 * Holds a cycling workout summary: identity strings, a list of SportsWalkingState samples,
 * duration, calories, heart rates, speeds and distance. The constructor tags the inherited
 * sportsMode as CYCLING. Samples accumulate through add, and each summary value has a getter and a
 * setter, all printed by toString.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

import java.util.ArrayList;
import java.util.List;

public class CyclingData extends PedometerSportsStatus {
	private String deviceId;
	private String broadcastId;
	/**
	 * Unlike the body-building and football classes, this list starts null. getStateList therefore
	 * returns null until add or setStateList runs, and toString prints stateList=null.
	 */
	private List stateList;
	private int sportTime;
	private float totalCalories;
	private int maxHeartRate;
	private int avgHeartRate;
	private float maxSpeed;
	private float avgSpeed;
	private int distance;

	public CyclingData(){
		this.sportsMode = PedometerSportsType.CYCLING;
	}

	public void add(SportsWalkingState state) {
		// Creates the list lazily on the first sample, and again if setStateList stored null.
		if (this.stateList == null) {
			this.stateList = new ArrayList();
		}
		this.stateList.add(state);
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getBroadcastId() {
		return broadcastId;
	}

	/**
	 * Returns the live list or null, so a caller must check for null before iterating.
	 */
	public List getStateList() {
		return stateList;
	}

	public void setStateList(List stateList) {
		this.stateList = stateList;
	}

	public int getSportTime() {
		return sportTime;
	}

	public void setSportTime(int sportTime) {
		this.sportTime = sportTime;
	}

	public float getTotalCalories() {
		return totalCalories;
	}

	public void setTotalCalories(float totalCalories) {
		this.totalCalories = totalCalories;
	}

	public int getMaxHeartRate() {
		return maxHeartRate;
	}

	public void setMaxHeartRate(int maxHeartRate) {
		this.maxHeartRate = maxHeartRate;
	}

	public int getAvgHeartRate() {
		return avgHeartRate;
	}

	public void setAvgHeartRate(int avgHeartRate) {
		this.avgHeartRate = avgHeartRate;
	}

	public float getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(float maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public float getAvgSpeed() {
		return avgSpeed;
	}

	public void setAvgSpeed(float avgSpeed) {
		this.avgSpeed = avgSpeed;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public static final int DATA_TYPE_RIDING = 0;

	public static final int DATA_TYPE_AUTO_RIDING = 1;

	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}

	@Override
	public String toString() {
		return "CyclingData [deviceId=" + deviceId + ", broadcastId=" + broadcastId + ", stateList=" + stateList + ", sportTime=" + sportTime + ", totalCalories=" + totalCalories + ", maxHeartRate=" + maxHeartRate + ", avgHeartRate=" + avgHeartRate + ", maxSpeed=" + maxSpeed + ", avgSpeed=" + avgSpeed
				+ ", distance=" + distance + "]";
	}
}
