package com.calrovia.ble.bean.constant;

/**
 * The user of an A6 scale a bind or unbind notice is for.
 */
public enum BindUserState {
	USER1(1);

	private final int userNumber;

	private BindUserState(int userNumber) {
		this.userNumber = userNumber;
	}

	public int getUserNumber() {
		return userNumber;
	}
}
