/*
 * Holds one batch of pace values for a sports session, appended in order, together with device
 * identifiers, a utc start time, a deltaUtc step, remaining and current upload counts, and the
 * session's dataType and sportsMode. Unlike the sleep and step batches, utc here is a bare number
 * with no Date kept beside it. The class does not override equals or hashCode, so instances
 * compare by identity.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

import java.util.ArrayList;
import java.util.List;

/**
 * 配速
 *
 */
public class PedometerSportsPace {
	private String deviceId;
	private String broadcastId;
	private long utc;
	private int deltaUtc;
	private int remainCount;
	private int currentUploadingCount;
	
	
	/**
	 * 配速
	 */
	private List paces;
	
	
	/**
	 * 运动数据类型0：手动运动，1：自动运动
	 */
	protected int dataType;
	/**
	 * 运动模式
	 */
	private PedometerSportsType sportsMode;
	
	public PedometerSportsPace(){
		paces = new ArrayList();
		sportsMode=PedometerSportsType.RUNNING;
	}

	public long getUtc() {
		return utc;
	}

	public void setUtc(long utc) {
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

	public int getCurrentUploadingCount() {
		return currentUploadingCount;
	}

	public void setCurrentUploadingCount(int currentUploadingCount) {
		this.currentUploadingCount = currentUploadingCount;
	}

	public List getPaces() {
		return paces;
	}

	/**
	 * Replaces the list object itself; addPace then appends to whatever was passed, so a null list
	 * here makes a later addPace fail.
	 */
	public void setPaces(List paces) {
		this.paces = paces;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getBroadcastId() {
		return broadcastId;
	}

	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}
	
	/**
	 * The int is autoboxed to Integer before it enters the raw list.
	 */
	public void addPace(int pace){
		paces.add(pace);
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public PedometerSportsType getSportsMode() {
		return sportsMode;
	}

	public void setSportsMode(PedometerSportsType sportsMode) {
		this.sportsMode = sportsMode;
	}

	@Override
	public String toString() {
		return "PedometerSportsPace [deviceId=" + deviceId + ", broadcastId=" + broadcastId + ", utc=" + utc
				+ ", deltaUtc=" + deltaUtc + ", remainCount=" + remainCount + ", currentUploadingCount="
				+ currentUploadingCount + ", paces=" + paces + ", dataType=" + dataType + ", sportsMode=" + sportsMode
				+ "]";
	}
	
}
