/*
 * Groups a batch of mood records read from a device with the device and broadcast identifiers, the
 * number of records still waiting, a record count and a length value. The counters are set
 * separately from the list, so nothing here keeps count equal to the list size.
 */
package com.calrovia.ble.bean;

import java.util.List;

/**
 *
 *  data record of moodbeam data
 *
 */
public class MoodbeamData {
	
	/**
	 * deviceId
	 */
	private String deviceId;
	/**
	 * moodBeam broadcastId
	 */
	private String broadcastId;
	/**
	 *  remaining mood record count
	 */
	private int remainingAmount;
	/**
	 *  record count
	 */
	private int count;
	/**
	 * length
	 */
	private int length;
	/**
	 * list of mood record
	 */
	private List records;
	
	
	public String getBroadcastId() {
		return broadcastId;
	}

	public int getCount() {
		return count;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public int getLength() {
		return length;
	}


	/**
	 * The list is raw and returned as stored, so callers cast its elements themselves; it is null
	 * until setRecords is called.
	 */
	public List getRecords() {
		return records;
	}


	public int getRemainingAmount() {
		return remainingAmount;
	}


	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}


	public void setCount(int count) {
		this.count = count;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setLength(int length) {
		this.length = length;
	}


	public void setRecords(List records) {
		this.records = records;
	}


	public void setRemainingAmount(int remainingAmount) {
		this.remainingAmount = remainingAmount;
	}


	@Override
	public String toString() {
		return "MoodbeamData [deviceId=" + deviceId + ", broadcastId=" + broadcastId + ", remainingAmount="
				+ remainingAmount + ", count=" + count + ", length=" + length + ", records=" + records + "]";
	}
}
