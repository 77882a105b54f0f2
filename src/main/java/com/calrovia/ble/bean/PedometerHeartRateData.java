/*
 * Gathers one batch of heart rates. Setters record the device ids, type, start utc, interval and
 * remaining count, and addHeartRates appends values in arrival order. getHeartRates hands the list
 * out.
 */
package com.calrovia.ble.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Heart rates a pedometer measured: one value a sending period from utc on.
 */
public class PedometerHeartRateData {
	protected String deviceId;
	protected String broadcastId;
	protected int sendingPeriod;
	protected long utc;
	protected int remainCount;
	protected int deltaUtc;
	protected List heartRates = new ArrayList();
	protected Date measureTime;
	/** 1 for the heart rates of a sport session (command 73), else 0. */
	private int type;

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}

	public void setType(int type) {
		this.type = type;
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

	public void addHeartRates(int heartRate) {
		// The int is autoboxed to Integer before it goes into the raw list.
		heartRates.add(heartRate);
	}

	@Override
	public String toString() {
		return "PedometerHeartRateData [deviceId=" + deviceId + ", broadcastId=" + broadcastId + ", type=" + type
				+ ", utc=" + utc + ", deltaUtc=" + deltaUtc + ", remainCount=" + remainCount + ", heartRates="
				+ heartRates + "]";
	}

	public List getHeartRates() {
		// Returns the live list, not a copy, so a caller that adds or clears items changes this
		// object's data.
		return heartRates;
	}
}
