/*
 * Pairs a random-number string with a cancel flag; the constructor sets both, and setters can
 * change them later.
 */
package com.calrovia.ble.bean;

public class VPRandomNum {

	private String randomNum;
	private boolean isCancel;

	public VPRandomNum(String randomNum, boolean isCancel) {
		this.randomNum = randomNum;
		// Goes through setCancel, which only assigns the field.
		this.setCancel(isCancel);
	}

	public String getRandomNum() {
		return randomNum;
	}

	public void setRandomNum(String randomNum) {
		this.randomNum = randomNum;
	}

	public boolean isCancel() {
		return isCancel;
	}

	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

	@Override
	public String toString() {
		return "VPRandomNum [isCancel=" + isCancel + ", randomNum=" + randomNum + "]";
	}

}
