/*
 * Holds the summary of one badminton session. The constructor tags the record with the badminton
 * sports mode, add collects SportsWalkingState samples into a list, and setters store time,
 * calorie and heart rate totals. Steps, speed, distance and pitch are deprecated: they can be set,
 * but they are read back only through toString.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

import java.util.ArrayList;
import java.util.List;

public class BadmintonData extends PedometerSportsStatus
{

	public BadmintonData()
	{
		// sportsMode is inherited from PedometerSportsStatus, and every instance built here is
		// tagged as badminton.
		this.sportsMode = PedometerSportsType.BADMINTON;
	}

	public void add(SportsWalkingState state)
	{
		// The list starts out empty, but setStateList can replace it with null, so add recreates
		// it before adding.
		if (stateList == null)
		{
			stateList = new ArrayList<SportsWalkingState>();
		}
		stateList.add(state);
	}
	private String deviceId;
	private String broadcastId;
	/**
	 * A raw List: setStateList accepts any list, so its elements are not guaranteed to be
	 * SportsWalkingState.
	 */
	private List stateList = new ArrayList();
	private int sportTime;
	/**
	 * This and the other deprecated metric fields have setters but no getters.
	 */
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
	public static final int DATA_TYPE_MANUAL =0;
	public static final int DATA_TYPE_AUTO =1;
	
	public String getDeviceId()
	{
		return deviceId;
	}
	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}
	
	
	/**
	 * @return Returns the broadcastId.
	 */
	public String getBroadcastId()
	{
		return broadcastId;
	}
	/**
	 * Returns the stored list itself, not a copy, so changes a caller makes show up in this
	 * record.
	 */
	public List getStateList()
	{
		return stateList;
	}
	/**
	 * Replaces the list outright; a null here is tolerated, because the next add creates a fresh
	 * list.
	 */
	public void setStateList(List stateList)
	{
		this.stateList = stateList;
	}
	public int getSportTime()
	{
		return sportTime;
	}
	public void setSportTime(int sportTime)
	{
		this.sportTime = sportTime;
	}
	public int getMaxHeartRate()
	{
		return maxHeartRate;
	}
	public void setMaxHeartRate(int maxHeartRate)
	{
		this.maxHeartRate = maxHeartRate;
	}
	public int getAvgHeartRate()
	{
		return avgHeartRate;
	}
	public void setAvgHeartRate(int avgHeartRate)
	{
		this.avgHeartRate = avgHeartRate;
	}
	
	/**
	 * @param broadcastId The broadcastId to set.
	 */
	public void setBroadcastId(String broadcastId)
	{
		this.broadcastId = broadcastId;
	}

	/**
	 * @param totalSteps The totalSteps to set.
	 */
	public void setTotalSteps(int totalSteps)
	{
		this.totalSteps = totalSteps;
	}


	/**
	 * @param totalCalories The totalCalories to set.
	 */
	public void setTotalCalories(float totalCalories)
	{
		this.totalCalories = totalCalories;
	}
	/**
	 * @return Returns the totalCalories.
	 */
	public float getTotalCalories()
	{
		return totalCalories;
	}
	/**
	 * @param maxSpeed The maxSpeed to set.
	 */
	public void setMaxSpeed(float maxSpeed)
	{
		this.maxSpeed = maxSpeed;
	}
	/**
	 * @param avgSpeed The avgSpeed to set.
	 */
	public void setAvgSpeed(float avgSpeed)
	{
		this.avgSpeed = avgSpeed;
	}
	/**
	 * @param distance The distance to set.
	 */
	public void setDistance(int distance)
	{
		this.distance = distance;
	}
	/**
	 * @param maxPitch The maxPitch to set.
	 */
	public void setMaxPitch(int maxPitch)
	{
		this.maxPitch = maxPitch;
	}
	/**
	 * @param avgPitch The avgPitch to set.
	 */
	public void setAvgPitch(int avgPitch)
	{
		this.avgPitch = avgPitch;
	}
	@Override
	public String toString()
	{
		// Total calories are printed under the label "calories" rather than "totalCalories".
		return "BadmintonData [deviceId=" + deviceId + ", broadcastId=" + broadcastId + ", stateList=" + stateList + ", sportTime="
				+ sportTime + ", totalSteps=" + totalSteps + ", calories=" + totalCalories + ", maxHeartRate=" + maxHeartRate + ", avgHeartRate="
				+ avgHeartRate + ", maxSpeed=" + maxSpeed + ", avgSpeed=" + avgSpeed + ", distance=" + distance + ", maxPitch=" + maxPitch
				+ ", avgPitch=" + avgPitch + "]";
	}
}
