/*
 * Holds a body-building workout summary from a device: identity strings, a list of
 * SportsWalkingState samples, duration, calories and heart rates, plus several deprecated fields.
 * The constructor tags the inherited sportsMode as BODY_BUILDING. Samples accumulate through add,
 * while summary values are written through setters. The deprecated step, speed, distance and pitch
 * fields have setters but no getters, so toString is the only place they can be read.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

import java.util.ArrayList;
import java.util.List;

/**
 * 健身数据回传
 */
public class BodyBuildingData extends PedometerSportsStatus  {
	private String deviceId;
	private String broadcastId;
	/**
	 * Starts as an empty list, so getStateList returns an empty list rather than null before any
	 * add. It is a raw List, so element types are not checked when it is replaced through
	 * setStateList.
	 */
	private List stateList = new ArrayList();
	private int sportTime;
	@Deprecated
	private int totalSteps;
	private float totalCalories;
	private int maxHeartRate;
	private int avgHeartRate;
	@Deprecated
	private float maxSpeed;
	@Deprecated
	private float avgSpeed;
	@Deprecated
	private int distance;
	@Deprecated
	private int maxPitch;
	@Deprecated
	private int avgPitch;

	public BodyBuildingData() {
		this.sportsMode = PedometerSportsType.BODY_BUILDING;
	}

	public  void add(SportsWalkingState state) {
		// setStateList can store null, so add recreates the list instead of throwing.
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
	 * Returns the stored list itself, so changes made by the caller show up in this object and in
	 * toString.
	 */
	public List getStateList() {
		return stateList;
	}

	/**
	 * Stores the given reference as is, and a later add appends to that same list.
	 */
	public void setStateList(List stateList) {
		this.stateList = stateList;
	}

	public int getSportTime() {
		return sportTime;
	}

	public void setSportTime(int sportTime) {
		this.sportTime = sportTime;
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

	public static final int DATA_TYPE_MANUAL = 0;

	public static final int DATA_TYPE_AUTO = 1;

	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}

	public void setTotalSteps(int totalSteps) {
		this.totalSteps = totalSteps;
	}

	public void setTotalCalories(float totalCalories) {
		this.totalCalories = totalCalories;
	}

	public float getTotalCalories() {
		return totalCalories;
	}

	public void setMaxSpeed (float maxSpeed){
		this.maxSpeed = maxSpeed;
	}
	public void setAvgSpeed(float avgSpeed){
		this.avgSpeed = avgSpeed;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public void setMaxPitch(int maxPitch) {
		this.maxPitch = maxPitch;
	}

	public void setAvgPitch(int avgPitch){
		this.avgPitch = avgPitch;
	}

	@Override
	public String toString() {
		return "BodyBuildingData [" +
						"deviceId=" + deviceId +
                       	", broadcastId=" + broadcastId +
						", stateList=" + stateList +
						", sportTime=" + sportTime +
						", totalSteps=" + totalSteps +
						", totalCalories=" + totalCalories +
						", maxHeartRate=" + maxHeartRate +
						", avgHeartRate=" + avgHeartRate +
						", maxSpeed=" + maxSpeed +
						", avgSpeed=" + avgSpeed +
						", distance=" + distance +
						", maxPitch=" + maxPitch +
						", avgPitch=" + avgPitch +
				"]";
	}
}
