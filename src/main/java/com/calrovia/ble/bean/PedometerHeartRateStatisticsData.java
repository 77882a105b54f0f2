/*
 * Stores one heart-rate statistics record through one setter per field and shows it only in
 * toString for logging. The three range counts are plain ints that keep whatever the caller set,
 * or 0 if never set.
 */
package com.calrovia.ble.bean;

/**
 * Time a pedometer counted in each of three heart-rate ranges from utc on.
 */
public class PedometerHeartRateStatisticsData {
	private String deviceId;
	private String broadcastId;
	/**
	 * Start of the counted span, held as a long like the utc fields of the other pedometer beans.
	 */
	private long utc;
	private int heartRateRange1;
	private int heartRateRange2;
	private int heartRateRange3;

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}

	public void setUtc(long utc) {
		this.utc = utc;
	}

	public void setHeartRateRange1(int heartRateRange1) {
		this.heartRateRange1 = heartRateRange1;
	}

	public void setHeartRateRange2(int heartRateRange2) {
		this.heartRateRange2 = heartRateRange2;
	}

	public void setHeartRateRange3(int heartRateRange3) {
		this.heartRateRange3 = heartRateRange3;
	}

	@Override
	public String toString() {
		return "PedometerHeartRateStatisticsData [deviceId=" + deviceId + ", broadcastId=" + broadcastId + ", utc="
				+ utc + ", heartRateRange1=" + heartRateRange1 + ", heartRateRange2=" + heartRateRange2
				+ ", heartRateRange3=" + heartRateRange3 + "]";
	}
}
