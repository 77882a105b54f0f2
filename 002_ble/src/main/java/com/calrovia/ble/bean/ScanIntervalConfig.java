/*
 * Holds the settings for alternating scan and pause periods, both in milliseconds, as a
 * ManagerConfig subtype; it only stores the values and does no timing itself.
 */
package com.calrovia.ble.bean;

public class ScanIntervalConfig extends ManagerConfig {
	/** 是否开启，默认不开启*/
	private boolean enable;
	/** 搜索时间，默认10s，单位（毫秒）*/
	private long scanTime = 10 * 1000;
	/** 暂停时间，默认10s，单位（毫秒）*/
	private long pausesTime = 10 * 1000;
	/**
	 * Constructor
	 * 
	 * @param enable
	 *            Set the scanning rules(开启，关闭扫描间隔规则)
	 */
	public ScanIntervalConfig(boolean enable) {
		// Only the switch is set here. scanTime and pausesTime stay at 10000 ms until their
		// setters are called, and no setter checks for zero or negative values.
		this.enable = enable;
	}
	
	public long getPausesTime() {
		return pausesTime;
	}
	
	public long getScanTime() {
		return scanTime;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public void setPausesTime(long pausesTime) {
		this.pausesTime = pausesTime;
	}
	
	public void setScanTime(long scanTime) {
		this.scanTime = scanTime;
	}

	@Override
	public String toString() {
		return "ScanIntervalConfig [enable=" + enable + ", scanTime=" + scanTime + ", pausesTime=" + pausesTime + "]";
	}

}
