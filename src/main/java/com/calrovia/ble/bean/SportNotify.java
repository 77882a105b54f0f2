/*
 * Plain holder for a sports-mode notification: a sport type, a request type, a status, a device id
 * and raw bytes. Each field is set and read through its own accessor, with no checks.
 * SportNotifyConfirm passes one of these to CryptoUtil.encodeSportNotify to build its payload.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

import java.util.Arrays;

public class SportNotify {

	private PedometerSportsType sportsType;
	private int requestType;
	private int sportStatus;
	private String deviceId;
	private byte[] data;

	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * @param deviceId
	 *            设备号
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getRequestType() {
		return requestType;
	}

	/**
	 * @param requestType
	 *            请求类型
	 */
	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public int getSportStatus() {
		return sportStatus;
	}

	/**
	 * @param sportStatus
	 *            运动模式状态
	 */
	public void setSportStatus(int sportStatus) {
		this.sportStatus = sportStatus;
	}

	public PedometerSportsType getSportsType() {
		return sportsType;
	}

	/**
	 * @param sportsType
	 *            运动模式类型
	 */
	public void setSportsType(PedometerSportsType sportsType) {
		this.sportsType = sportsType;
	}

	/**
	 * Returns the stored array itself, so a caller that changes its elements also changes this
	 * object.
	 */
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Arrays.toString prints the bytes element by element, and prints null when no array was set.
	 */
	@Override
	public String toString() {
		return "SportsNotify [deviceId=" + deviceId + ", requestType=" + requestType + ", sportStatus=" + sportStatus
				+ ", sportsType=" + sportsType + ", data=" + Arrays.toString(data) + "]";
	}

}
