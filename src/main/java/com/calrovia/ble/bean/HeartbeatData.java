package com.calrovia.ble.bean;

/**
 * One beat record: the heart rate and the interval to the previous beat in milliseconds.
 */
public class HeartbeatData {
	private final int heartRate;
	private final int interval;

	public HeartbeatData(int heartRate, int interval) {
		this.heartRate = heartRate;
		this.interval = interval;
	}

	@Override
	public String toString() {
		return "HeartbeatData [heartRate=" + heartRate + ", interval=" + interval + "]";
	}
}
