/*
 * Holds a heart-rate detection on/off flag and start and end times as strings. The setters lock on
 * the instance; toString takes no lock.
 */
package com.calrovia.ble.push.setting;

/**
 * 心率检测设置类，用于描述心率检测开关及检测时间段
 */
public class HeartRateDetectionSetting {

	/**
	 * 心率检测开关
	 */
	private boolean enableSwitch;

	/**
	 * 心率检测的开始时间
	 */
	private String startTime;

	/**
	 * 心率检测的结束时间
	 */
	private String endTime;

	/**
	 * Until set, enableSwitch is false and both times are null.
	 */
	public synchronized void setEnableSwitch(boolean enableSwitch) {
		this.enableSwitch = enableSwitch;
	}

	public synchronized void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public synchronized void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	@Override
	public String toString() {
		return "HeartRateDetectionSetting [enableSwitch=" + enableSwitch
				+ ", startTime=" + startTime + ", endTime=" + endTime + "]";
	}

}
