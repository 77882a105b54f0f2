/*
 * Carries one sports-status notification: the device it came from, the request type, the status,
 * the sports type and any extra bytes. It is a plain holder whose constructor takes no arguments,
 * so every field starts as null or 0 until its setter runs.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

import java.util.Arrays;

/**
 * The sports status push instructions setting
 * 
 */
public class SportNotify {
	/**
	 * Sports device ID
	 */
	private String deviceId;
	/**
	 * Request type
	 */
	private int requestType;
	/**
	 * The sports status
	 */
	private int sportStatus;
	/**
	 * The sports type
	 */
	private PedometerSportsType sportsType;
	/**
	 * Other data
	 */
	private byte[] data;

	public SportNotify() {

	}
	
	/**
	 * Returns the same array that setData stored, not a copy, so a change made by either side is
	 * seen by the other.
	 */
	public byte[] getData() {
		return data;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public int getRequestType() {
		return requestType;
	}

	public int getSportStatus() {
		return sportStatus;
	}

	public PedometerSportsType getSportsType() {
		return sportsType;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public void setSportStatus(int sportStatus) {
		this.sportStatus = sportStatus;
	}

	public void setSportsType(PedometerSportsType sportsType) {
		this.sportsType = sportsType;
	}

	@Override
	public String toString() {
		// Arrays.toString prints the byte contents, or null when no data was set.
		return "SportsNotify [deviceId=" + deviceId + ", requestType=" + requestType + ", sportStatus=" + sportStatus
				+ ", sportsType=" + sportsType + ", data=" + Arrays.toString(data) + "]";
	}
}
