/*
 * Holds a sedentary-reminder on/off flag and a raw list of reminder entries, set through setters
 * and shown only by toString.
 */
package com.calrovia.ble.push.setting;

import java.util.List;

/**
 * 久坐提醒设置类
 */
public class PedometerSedentarySetting {

	/**
	 * 久坐提醒开关
	 */
	private boolean enable;
	/**
	 * 久坐提醒信息列表
	 */
	private List sedentaryInfos;

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	/**
	 * The list is kept by reference, and as a raw List its element type is not checked.
	 */
	public void setSedentaryInfos(List sedentaryInfos) {
		this.sedentaryInfos = sedentaryInfos;
	}

	@Override
	public String toString() {
		return "PedometerSedentarySetting [enable=" + enable
				+ ", sedentaryInfos=" + sedentaryInfos + "]";
	}

}
