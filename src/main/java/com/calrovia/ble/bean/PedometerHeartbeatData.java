/*
 * Assembles one batch of beat-to-beat records. Setters store the ids, flag, start utc and counts,
 * and addHeartBeat appends each HeartbeatData in arrival order. toString prints the whole batch.
 */
package com.calrovia.ble.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of beat-to-beat records a pedometer measured from utc on.
 */
public class PedometerHeartbeatData {
	private String deviceId;
	private String broadcastId;
	private int flag;
	private long utc;
	private int remainCount;
	private int currentUploadingCount;
	/**
	 * Starts empty, so toString shows [] until addHeartBeat runs. Items are never read back except
	 * through toString.
	 */
	private List heartBeats = new ArrayList();

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public void setUtc(long utc) {
		this.utc = utc;
	}

	public void setRemainCount(int remainCount) {
		this.remainCount = remainCount;
	}

	public void setCurrentUploadingCount(int currentUploadingCount) {
		this.currentUploadingCount = currentUploadingCount;
	}

	public void addHeartBeat(HeartbeatData heartBeat) {
		// Null is not rejected here; it would be stored and printed as null.
		heartBeats.add(heartBeat);
	}

	@Override
	public String toString() {
		return "PedometerHeartbeatData [deviceId=" + deviceId + ", broadcastId=" + broadcastId + ", flag=" + flag
				+ ", utc=" + utc + ", remainCount=" + remainCount + ", currentUploadingCount="
				+ currentUploadingCount + ", heartBeats=" + heartBeats + "]";
	}
}
