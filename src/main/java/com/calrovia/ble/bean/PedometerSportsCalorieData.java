/*
 * Adds session tags to the calorie data inherited from PedometerRunningCalorieData: a dataType
 * code, a sportsMode that starts as RUNNING, and a reserved value, each with a plain getter and
 * setter. toString reads the parent's identifier, time, count and calorie fields directly and
 * appends the three tags.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

public class PedometerSportsCalorieData extends PedometerRunningCalorieData {
	
	
	protected int dataType;
	private PedometerSportsType sportsMode ;
	protected int reserved;
	
	
	/**
	 * Constants for the two dataType codes, MANUAL 0 and AUTO 1; setDataType does not restrict the
	 * value to these.
	 */
	public static final int MANUAL =0;
	public static final int AUTO =1;
	
	public PedometerSportsCalorieData(){
		sportsMode=PedometerSportsType.RUNNING;
	}
	
	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public PedometerSportsType getSportsMode() {
		return sportsMode;
	}
	public void setSportsMode(PedometerSportsType sportsMode) {
		this.sportsMode = sportsMode;
	}
	public int getReserved() {
		return reserved;
	}
	public void setReserved(int reserved) {
		this.reserved = reserved;
	}

	@Override
	public String toString() {
		return "PedometerSportsCalorieData [deviceId=" + deviceId + ", broadcastId=" + broadcastId + ", utc=" + utc
				+ ", deltaUtc=" + deltaUtc + ", remainCount=" + remainCount + ", currentUploadingCount="
				+ currentUploadingCount + ", calories=" + calories + ", measureTime=" + measureTime + ", dataType="
				+ dataType + ", sportsMode=" + sportsMode + ", reserved=" + reserved + "]";
	}

   
}
