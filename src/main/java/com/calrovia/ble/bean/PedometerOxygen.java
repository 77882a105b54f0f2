/*
 * Builds one batch of blood-oxygen values. Setters record the ids, start utc, interval and
 * remaining count, and addOxygenData appends readings in arrival order, each autoboxed to Integer.
 * Position therefore gives the time: with utc 1000 and deltaUtc 60, the value at index 2 belongs
 * to 1120.
 */
package com.calrovia.ble.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Blood oxygen values a pedometer measured: one value a delta utc from utc on.
 */
public class PedometerOxygen {
	private String deviceId;
	private String broadcastId;
	private long utc;
	private int deltaUtc;
	private int remainCount;
	private List oxygenData = new ArrayList();

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}

	public void setUtc(long utc) {
		this.utc = utc;
	}

	public void setDeltaUtc(int deltaUtc) {
		this.deltaUtc = deltaUtc;
	}

	public void setRemainCount(int remainCount) {
		this.remainCount = remainCount;
	}

	public void addOxygenData(int oxygen) {
		oxygenData.add(oxygen);
	}

	@Override
	public String toString() {
		return "PedometerOxygen [deviceId=" + deviceId + ", broadcastId=" + broadcastId + ", utc=" + utc
				+ ", deltaUtc=" + deltaUtc + ", remainCount=" + remainCount + ", oxygenData=" + oxygenData + "]";
	}
}
