/*
 * Holds the summary of one running session from a pedometer: identifiers, duration, step count,
 * heart rate, pitch, speed, calorie and distance figures, plus a list of per-step states appended
 * through add. It extends PedometerSportsStatus, from which it inherits dataType, sportsMode and
 * reserved, and its constructor fixes sportsMode to RUNNING and starts with an empty state list.
 * Every other value is set one at a time through the setters with no checks and no derived fields,
 * so the object reports exactly what it was given.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

import java.util.ArrayList;
import java.util.List;

public  class PedometerRunningStatus extends PedometerSportsStatus{
	private String deviceId;
	
	private String broadcastId;
	
	/**
	 * 计步的每一步状态
	 */
	private List stateList;
	
	/**
	 * 本次跑步运动的总时长
	 */
	private int runningTime;
	
	/**
	 * 总步数
	 */
	private int totalSteps;
					
	
	/**
	 * 最高卡路里
	 */
	private float maxCalories;
	/**
	 * 最大心率
	 */
	private int maxHeartRate;
	
	/**
	 * 平均心率
	 */
	private int avgHeartRate;
	
	/**
	 * 跑步中计步的最高步频
	 */
	private int maxPitch;
	
	/**
	 * 跑步中计步的平均步频
	 */
	private int avgPitch;

	/**
	 * 最大速度
	 */
	private float maxSpeed;

	/**
	 * 平均速度
	 */
	private float avgSpeed;
	
	
	
	
	/**
	 * 本次跑步中的总距离
	 */
	private int distance;

	/**
	 * These two values match the dataType codes documented on PedometerSportsStatus, 0 for a
	 * manual session and 1 for an automatic one; nothing here checks that dataType holds one of
	 * them.
	 */
	public static final int DATA_TYPE_RUNNABLE = 0;
	public static final int DATA_TYPE_AUTO_RUNNABLE = 1;
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getBroadcastId() {
		return broadcastId;
	}

	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}
	
	/**
	 * Returns the live list rather than a copy, so anything a caller adds or removes changes this
	 * object and what toString prints.
	 */
	public List getStateList() {
		return stateList;
	}

	public void setStateList(List stateList) {
		this.stateList = stateList;
	}

	public int getRunningTime() {
		return runningTime;
	}

	public void setRunningTime(int runningTime) {
		this.runningTime = runningTime;
	}
	
	
	public int getTotalSteps() {
		return totalSteps;
	}

	public void setTotalSteps(int totalSteps) {
		this.totalSteps = totalSteps;
	}

	public float getMaxCalories() {
		return maxCalories;
	}

	public void setMaxCalories(float maxCalories) {
		this.maxCalories = maxCalories;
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

	public int getMaxPitch() {
		return maxPitch;
	}

	public void setMaxPitch(int maxPitch) {
		this.maxPitch = maxPitch;
	}

	public int getAvgPitch() {
		return avgPitch;
	}

	public void setAvgPitch(int avgPitch) {
		this.avgPitch = avgPitch;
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
	
	/**
	 * 添加一条跑步状态
	 * @param state
	 */
	public void add(SportsWalkingState state){
		// setStateList can replace the list with null, so the list is recreated here before
		// appending instead of throwing.
		if(stateList == null){
			stateList = new ArrayList();
		}
		stateList.add(state);
	}
	
	
	public PedometerRunningStatus(){
		// The parent constructor has already set RUNNING, so this assignment leaves the same
		// value; setSportsMode can still change it afterwards.
		sportsMode=PedometerSportsType.RUNNING;
		stateList = new ArrayList();
	}

	@Override
	public String toString() {
		return "PedometerRunningStatus [deviceId=" + deviceId + ", broadcastId=" + broadcastId + ", stateList="
				+ stateList + ", runningTime=" + runningTime + ", totalSteps=" + totalSteps + ", maxCalories="
				+ maxCalories + ", maxHeartRate=" + maxHeartRate + ", avgHeartRate=" + avgHeartRate + ", maxPitch="
				+ maxPitch + ", avgPitch=" + avgPitch + ", maxSpeed=" + maxSpeed + ", avgSpeed=" + avgSpeed
				+ ", distance=" + distance + ", dataType=" + dataType + ", sportsMode=" + sportsMode + ", reserved="
				+ reserved + "]";
	}

	
}
