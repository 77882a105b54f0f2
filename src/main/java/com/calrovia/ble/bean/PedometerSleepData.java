/*
 * Holds one batch of sleep readings from a pedometer, as integer states appended in order, with
 * the batch's start time kept both as utc seconds and as a Date. setUtc and setMeasureTime keep
 * those two time fields in step, and equality and hashing depend only on sendingPeriod and utc, so
 * the list of states plays no part in comparisons. toString prints the states through
 * getSleepStatus.
 */
package com.calrovia.ble.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PedometerSleepData {
	private String deviceId;
	
	private String broadcastId;
	
	@Deprecated
	private int sendingPeriod;
	
	/**
	 * Seconds since the epoch; measureTime holds the same instant in milliseconds.
	 */
	private long utc;

	/**
	 * 剩余条数
	 */
	private int remainCount;

	private int deltaUtc;

	/**
	 * 睡眠的状态
	 */
	private List sleeps;

	
	/**
	 * 接收的时间
	 */
	
	private Date measureTime;

	
	
	public PedometerSleepData(){
		sleeps = new ArrayList();
		measureTime = new Date();
	}
	
	
	public int getSendingPeriod() {
		return sendingPeriod;
	}

	public void setSendingPeriod(int sendingPeriod) {
		this.sendingPeriod = sendingPeriod;
	}

	public long getUtc() {
		return utc;
	}

	public void setUtc(long utc) {
		this.utc = utc;
		// Changes the existing Date in place, so a Date obtained from getMeasureTime or handed to
		// setMeasureTime changes too; for example utc 1000 becomes 1000000 ms.
		measureTime.setTime(utc * 1000);
	}


	public int getRemainCount() {
		return remainCount;
	}

	public void setRemainCount(int remainCount) {
		this.remainCount = remainCount;
	}

	public int getDeltaUtc() {
		return deltaUtc;
	}

	public void setDeltaUtc(int deltaUtc) {
		this.deltaUtc = deltaUtc;
	}
	
	
	public int getLength() {
		return sleeps.size();
	}

	public List getSleeps() {
		return sleeps;
	}

	public void addSleeps(int sleep) {
		sleeps.add(sleep);
	}

	
	
	public Date getMeasureTime() {
		return measureTime;
	}
	
	public void setMeasureTime(Date measureTime) {
		if(measureTime == null){
			return;
		}
		this.measureTime = measureTime;
		// Integer division drops the sub-second part, so a Date at 1500 ms gives utc 1.
		this.utc = measureTime.getTime() / 1000;
	}

	

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + sendingPeriod;
		result = prime * result + (int) (utc ^ (utc >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PedometerSleepData other = (PedometerSleepData) obj;
		if (sendingPeriod != other.sendingPeriod)
			return false;
		if (utc != other.utc)
			return false;
		return true;
	}

	public synchronized String getDeviceId() {
		return deviceId;
	}

	public synchronized void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public synchronized String getBroadcastId() {
		return broadcastId;
	}

	public synchronized void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}

	
	@Override
	public String toString() {
		return "PedometerSleepData [deviceId=" + deviceId + ", broadcastId="
				+ broadcastId + ", sendingPeriod=" + sendingPeriod + ", utc="
				+ utc + ", remainCount=" + remainCount + ", deltaUtc="
				+ deltaUtc + ", sleeps=" + getSleepStatus()
				+ ", measureTime=" + measureTime + "]";
	}


	private String getSleepStatus(){
		// An empty batch prints the text null rather than an empty string.
		if(sleeps == null || sleeps.size() == 0){
			return "null";
		}
		
		StringBuffer sb = new StringBuffer();
		
		List<Integer> list = new ArrayList<Integer>(sleeps);
		
		for(Integer sleep : list){
			// Each state is followed by a semicolon, so states 3, 1 and 2 print as 3;1;2; with a
			// trailing separator.
			sb.append(sleep + ";");
		}
		
		return sb.toString();
	}

}
