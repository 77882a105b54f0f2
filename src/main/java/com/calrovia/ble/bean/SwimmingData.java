/*
 * Carries one swimming session through setters that store their arguments unchanged. Only toString
 * reads the values back, for logging.
 */
package com.calrovia.ble.bean;

/**
 * One swimming session: start and end utc, total time, laps and calories.
 */
public class SwimmingData {
	private String deviceId;
	private String broadcastId;
	/**
	 * startTime and endTime are int, not long like the utc fields of the pedometer beans, so
	 * values beyond 2147483647 do not fit. totalTime is set separately and is not computed from
	 * them.
	 */
	private int startTime;
	private int endTime;
	private int totalTime;
	private int laps;
	private float totalCalories;

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public void setTotalTime(int totalTime) {
		this.totalTime = totalTime;
	}

	public void setLaps(int laps) {
		this.laps = laps;
	}

	public void setTotalCalories(float totalCalories) {
		this.totalCalories = totalCalories;
	}

	@Override
	public String toString() {
		return "SwimmingData [deviceId=" + deviceId + ", broadcastId=" + broadcastId + ", startTime=" + startTime
				+ ", endTime=" + endTime + ", totalTime=" + totalTime + ", laps=" + laps + ", totalCalories="
				+ totalCalories + "]";
	}
}
