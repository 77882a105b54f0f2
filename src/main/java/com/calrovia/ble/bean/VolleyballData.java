/*
 * Result record for a volleyball session, built on PedometerSportsStatus. The constructor sets the
 * inherited sportsMode to VOLLEYBALL, and setters fill in the ids, duration, calories and
 * heart-rate figures. State samples are appended one at a time through add into a raw list. Steps,
 * speed, distance and pitch can be set but have no getter here, so they show up only in toString.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

import java.util.ArrayList;
import java.util.List;

public class VolleyballData extends PedometerSportsStatus {

	private String deviceId;
	private String broadcastId;

	/**
	 * Raw list with no element type: add only puts SportsWalkingState objects in, but setStateList
	 * can put in a list holding anything, or null.
	 */
	private List stateList = new ArrayList();

	private int sportTime;
	/**
	 * totalSteps作废字段
	 */
	@Deprecated
	private int totalSteps;
	private float totalCalories;
	private int maxHeartRate;
	private int avgHeartRate;

	/**
	 * 作废字段
	 */
	@Deprecated
	private float maxSpeed;
	/**
	 * 作废字段
	 */
	@Deprecated
	private float avgSpeed;
	/**
	 * 作废字段
	 */
	@Deprecated
	private int distance;
	/**
	 * 作废字段
	 */
	@Deprecated
	private int maxPitch;
	/**
	 * 作废字段
	 */
	@Deprecated
	private int avgPitch;

	/**
	 * 手动添加数据
	 */
	public static final int DATA_TYPE_MANUAL = 0;
	/**
	 * 自动识别数据
	 */
	public static final int DATA_TYPE_AUTO = 1;

	/*
	 * * 运动模式信息
	 */
	public VolleyballData() {
		this.sportsMode = PedometerSportsType.VOLLEYBALL;
	}

	/*
	 * *添加状态信息
	 * @param state
	 */
	public void add(SportsWalkingState state) {
		// Builds a new list when setStateList has set it to null, so add still works after that.
		if (stateList == null) {
			stateList = new ArrayList();
		}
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
	 * Hands out the live list, so items a caller adds to it become part of this object.
	 */
	public List getStateList() {
		return stateList;
	}

	/**
	 * The given list is kept as it is, and later add calls append to that same list.
	 */
	public void setStateList(List stateList) {
		this.stateList = stateList;
	}

	public int getSportTime() {
		return sportTime;
	}

	/*
	 * *运动模式持续时间
	 * @param sportTime
	 */
	public void setSportTime(int sportTime) {
		this.sportTime = sportTime;
	}

	public int getMaxHeartRate() {
		return maxHeartRate;
	}

	/*
	 * *心率最大值
	 * @param maxHeartRate
	 */
	public void setMaxHeartRate(int maxHeartRate) {
		this.maxHeartRate = maxHeartRate;
	}

	public int getAvgHeartRate() {
		return avgHeartRate;
	}

	/*
	 * *心率平均值
	 * @param avgHeartRate
	 */
	public void setAvgHeartRate(int avgHeartRate) {
		this.avgHeartRate = avgHeartRate;
	}

	/*
	 * *广播号
	 * @param broadcastId
	 */
	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}

	/*
	 * *运动模式步数
	 * @param totalSteps
	 */
	public void setTotalSteps(int totalSteps) {
		this.totalSteps = totalSteps;
	}

	/*
	 * *总卡路里
	 * @param totalCalories
	 */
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

	/**
	 * Includes the deprecated fields, so their last set values still appear in the string, and
	 * totalCalories is printed under the label calories.
	 */
	@Override
	public String toString() {
		return "VolleyballData [deviceId=" + deviceId + ", broadcastId=" + broadcastId + ", stateList=" + stateList
				+ ", sportTime=" + sportTime + ", totalSteps=" + totalSteps + ", calories=" + totalCalories
				+ ", maxHeartRate=" + maxHeartRate + ", avgHeartRate=" + avgHeartRate + ", maxSpeed=" + maxSpeed
				+ ", avgSpeed=" + avgSpeed + ", distance=" + distance + ", maxPitch=" + maxPitch + ", avgPitch="
				+ avgPitch + "]";
	}

}
