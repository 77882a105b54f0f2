/*
 * Carries a scan-interval setting for the manager: whether interval scanning is on, and the
 * lengths of the scan and pause phases.
 */
package com.calrovia.ble.bean;

public class ScanIntervalConfig extends ManagerConfig {
	private boolean enable;
	/**
	 * Both phase lengths default to 10000 unless their setters are called, and the setters accept
	 * any value, including zero or negative.
	 */
	private long scanTime=10000;
	private long pausesTime=10000;
	public ScanIntervalConfig(boolean enable){
		this.enable=enable;
	}
	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public long getScanTime() {
		return scanTime;
	}

	public void setScanTime(long scanTime) {
		this.scanTime = scanTime;
	}

	public long getPausesTime() {
		return pausesTime;
	}

	public void setPausesTime(long pausesTime) {
		this.pausesTime = pausesTime;
	}

	@Override
	public String toString() {
		return "ScanIntervalConfig [enable=" + enable + ", scanTime="
				+ scanTime + ", pausesTime=" + pausesTime + "]";
	}

}
