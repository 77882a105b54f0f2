/*
 * Parses a do-not-disturb time window from two clock strings and records whether any part of it
 * falls outside a valid clock range.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.config2.CryptoUtil;

/** 计步免打扰设置  */
public class PedometerNightMode {
	/** 错误 */
	private boolean error = false;
	/** 开始 */
	private int startHour;
	/** 开始分钟 */
	private int startMinute;
	/** 结束 */
	private int endHour;
	/** 结束分钟 */
	private int endMinute;
	/*** 
	 * 创建一个免打扰设置
	 * @param startTime 开始时间 ex: 00:00
	 * @param endTime   结束时间 ex: 00:00
	 * */
	public PedometerNightMode(String startTime,String endTime){		 
		startHour = CryptoUtil.parseHour(startTime);
		startMinute = CryptoUtil.parseMinute(startTime);
		
		endHour = CryptoUtil.parseHour(endTime);
		endMinute = CryptoUtil.parseMinute(endTime);
		
		// Bad input does not throw. The parsed values are kept as they are and error is set
		// instead, so callers should check isError first; if the start string parsed to hour 24,
		// startHour would hold 24 and error would be true.
		if(isHourError(startHour)||isHourError(endHour)||isMinute(startMinute)||isMinute(endMinute)){
			error = true;
		}
	}	
	private boolean isHourError(int hour){
		if (hour < 0 || hour > 23)return true;
		else return false;
	}
	/**
	 * Like isHourError, returns true when the minute is outside 0 to 59.
	 */
	private boolean isMinute(int minute){
		if (minute < 0 || minute > 59)return true;
		else return false;
	}	
	
	public int getEndHour() {
		return endHour;
	}
	public int getEndMinute() {
		return endMinute;
	}
	public int getStartHour() {
		return startHour;
	}
	public int getStartMinute() {
		return startMinute;
	}
	
	public boolean isError() {
		return error;
	}
}
