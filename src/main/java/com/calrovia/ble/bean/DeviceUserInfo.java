package com.calrovia.ble.bean;

/**
 * A user a device holds (a user-list entry sent while pairing): the user number on the device and
 * the user's name.
 */
public class DeviceUserInfo {
	private final int userNumber;
	private final String userName;
	private String deviceId;

	public DeviceUserInfo(int userNumber, String userName) {
		this.userNumber = userNumber;
		this.userName = userName;
	}

	public int getUserNumber() {
		return userNumber;
	}

	public String getUserName() {
		return userName;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
