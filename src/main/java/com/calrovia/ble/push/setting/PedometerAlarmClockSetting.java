/*
 * Holds an on/off flag and a raw list of alarm clocks; fields are only set through setters and
 * read through toString.
 */
package com.calrovia.ble.push.setting;

import java.util.List;

/**
 * 闹钟设置类
 */
public class PedometerAlarmClockSetting {

	/**
	 * 闹钟是否开启
	 */
	private boolean enable;

	/**
	 * 闹钟列表
	 */
	private List alarmClocks;

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	/**
	 * The list is kept by reference and, being raw, its element type is not checked.
	 */
	public void setAlarmClocks(List alarmClocks) {
		this.alarmClocks = alarmClocks;
	}

	@Override
	public String toString() {
		return "PedometerAlarmClockSetting [enable=" + enable
				+ ", alarmClocks=" + alarmClocks + "]";
	}
	
	
	
	
}
