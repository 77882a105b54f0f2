/*
 * Collects the summary of one ping pong session: device and broadcast identifiers, duration,
 * calories, heart rate figures and a list of SportsWalkingState samples. The constructor sets the
 * inherited sportsMode to PING_PONG, so the record is tagged with this sport. Several deprecated
 * fields have setters but no getters, and within this class only toString reads them back.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

import java.util.ArrayList;
import java.util.List;

/**
 * ping pong 
 */
public class PingPongData extends PedometerSportsStatus {
	public PingPongData() {
		this.sportsMode = PedometerSportsType.PING_PONG;
	}

	private String deviceId;
	private String broadcastId;
	/**
	 * Raw List, so setStateList can store any kind of element, while add only accepts
	 * SportsWalkingState.
	 */
	private List stateList = new ArrayList();
	/**
	 * the duration of sport
	 */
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

	/**
	 * Recreates the list if setStateList(null) has cleared it, so add still works afterwards;
	 * getStateList can return null until add is called again.
	 */
	public void add(SportsWalkingState state) {
		if (stateList == null)
			stateList = new ArrayList();
		stateList.add(state);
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
	 * Returns the live list, not a copy, so changes made by callers alter this record.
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

	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}

	/**
	 * manual record mode
	 */
	public static final int DATA_TYPE_MANUAL = 0;
	/**
	 * auto record mode
	 */
	public static final int DATA_TYPE_AUTO = 1;

	public void setTotalSteps(int totalSteps) {
		this.totalSteps = totalSteps;
	}

	public void setTotalCalories(float totalCalories) {
		this.totalCalories = totalCalories;
	}

	public float getTotalCalories() {
		return totalCalories;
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

	public void setMaxPitch(int maxPitch) {
		this.maxPitch = maxPitch;
	}

	public void setAvgPitch(int avgPitch) {
		this.avgPitch = avgPitch;
	}

	@Override
	public String toString() {
		return "PingPongData [deviceId=" + deviceId + ", broadcastId="
				+ broadcastId + ", stateList=" + stateList + ", sportTime="
				+ sportTime + ", totalSteps=" + totalSteps + ", calories="
				+ totalCalories + ", maxHeartRate=" + maxHeartRate
				+ ", avgHeartRate=" + avgHeartRate + ", maxSpeed=" + maxSpeed
				+ ", avgSpeed=" + avgSpeed + ", distance=" + distance
				+ ", maxPitch=" + maxPitch + ", avgPitch=" + avgPitch + "]";
	}

}
