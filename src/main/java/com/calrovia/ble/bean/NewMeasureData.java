/*
 * Holds one batch of measurement results: sensor, heart-rate and step counts, two time values, a
 * remaining count, and a growing list of measure entries. The scalar fields have plain getters and
 * setters. Entries can only be appended through addMeasureData, and toString prints everything,
 * including the inherited ids.
 */
package com.calrovia.ble.bean;

import java.util.ArrayList;
import java.util.List;

public class NewMeasureData extends BaseDeviceData {
	private int gSensorSize;
	private int heartRateSize;
	private int stepSize;
	private int utc ;
	private int deltaUtc ;
	private int remainCount ;

	/**
	 * A raw list created at construction, so addMeasureData never meets a null list. It accepts
	 * any object.
	 */
	private List measures= new ArrayList();
	
	public NewMeasureData() {
	}
	
	
	/**
	 * Appends without checking for null or duplicates, and keeps insertion order.
	 */
	public void addMeasureData(MeasureData data){
		this.measures.add(data);
	}
	
	public int getgSensorSize() {
		return gSensorSize;
	}

	public void setgSensorSize(int gSensorSize) {
		this.gSensorSize = gSensorSize;
	}

	public int getHeartRateSize() {
		return heartRateSize;
	}

	public void setHeartRateSize(int heartRateSize) {
		this.heartRateSize = heartRateSize;
	}

	public int getStepSize() {
		return stepSize;
	}

	public void setStepSize(int stepSize) {
		this.stepSize = stepSize;
	}

	public int getUtc() {
		return utc;
	}

	public void setUtc(int utc) {
		this.utc = utc;
	}

	public int getDeltaUtc() {
		return deltaUtc;
	}

	public void setDeltaUtc(int deltaUtc) {
		this.deltaUtc = deltaUtc;
	}
	
	public int getRemainCount() {
		return remainCount;
	}

	public void setRemainCount(int remainCount) {
		this.remainCount = remainCount;
	}

	@Override
	public String toString() {
		return "NewMeasureData [deviceId=" + deviceId + ", broadcastId=" + broadcastId + ", gSensorSize=" + gSensorSize
				+ ", heartRateSize=" + heartRateSize + ", stepSize=" + stepSize + ", utc=" + utc + ", deltaUtc="
				+ deltaUtc + ", remainCount=" + remainCount + ", measures=" + measures + "]";
	}

}
