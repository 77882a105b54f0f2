package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor fixes sportsMode to YOGA, whatever the superclass default is.
 */
public class YogaData extends PedometerSportsStatus { 

	private String deviceId ;

	private String broadcastId;

	/**
	 * Raw list. add() only inserts SportsWalkingState entries, but setStateList() can replace it
	 * with any list or with null.
	 */
	private List stateList = new ArrayList();  

	private int sportTime;
	/**
	 * The deprecated fields still appear in toString() but have no getters here.
	 */
	@Deprecated
	private int  totalSteps;

	private float totalCalories;

	/** 最大心率 */
	private int maxHeartRate;
	
	/** 平均心率 */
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
	
	public static final int DATA_TYPE_MANUAL=0;	
	public static final int DATA_TYPE_AUTO=1;	
 
	public YogaData() {
		super();
		this.sportsMode = PedometerSportsType.YOGA;
	}
	
	/**
	 * Adds a walking state, creating the list if needed.
	 * @param state
	 */
	public void add(SportsWalkingState state) {
		// setStateList(null) is allowed, so add() rebuilds an empty list before inserting.
		if (stateList == null) stateList = new ArrayList(); 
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
	 * Returns the live list, not a copy. Changes made by the caller show up in this object.
	 */
	public List getStateList() {
		return stateList;
	}

	/**
	 * Stores the reference as given. Later add() calls write into the caller's list.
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

	/**
	 * @param broadcastId the broadcastId to set
	 */
	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}

	/**
	 * @param totalSteps the totalSteps to set
	 */
	public void setTotalSteps(int totalSteps) {
		this.totalSteps = totalSteps;
	}
 

	/**
	 * @param totalCalories the totalCalories to set
	 */
	public void setTotalCalories(float totalCalories) {
		this.totalCalories = totalCalories;
	}

	/**
	 * @return the totalCalories
	 */
	public float getTotalCalories() {
		return totalCalories;
	}

	/**
	 * @param maxSpeed the maxSpeed to set
	 */
	public void setMaxSpeed(float maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	/**
	 * @param avgSpeed the avgSpeed to set
	 */
	public void setAvgSpeed(float avgSpeed) {
		this.avgSpeed = avgSpeed;
	}

	/**
	 * @param distance the distance to set
	 */
	public void setDistance(int distance) {
		this.distance = distance;
	}

	/**
	 * @param maxPitch the maxPitch to set
	 */
	public void setMaxPitch(int maxPitch) {
		this.maxPitch = maxPitch;
	}

	/**
	 * @param avgPitch the avgPitch to set
	 */
	public void setAvgPitch(int avgPitch) {
		this.avgPitch = avgPitch;
	}

	/**
	 * totalCalories is printed under the label "calories".
	 */
	@Override
	public String toString() {
		return "YogaData [deviceId=" + deviceId + ", broadcastId="
				+ broadcastId + ", stateList=" + stateList + ", sportTime="
				+ sportTime + ", totalSteps=" + totalSteps + ", calories="
				+ totalCalories + ", maxHeartRate=" + maxHeartRate
				+ ", avgHeartRate=" + avgHeartRate + ", maxSpeed=" + maxSpeed
				+ ", avgSpeed=" + avgSpeed + ", distance=" + distance
				+ ", maxPitch=" + maxPitch + ", avgPitch=" + avgPitch + "]";
	}

}
