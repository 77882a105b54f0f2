package com.calrovia.ble.bean;

import java.util.Date;
import java.util.List;

/**
 * Calories a pedometer counted while running: one value a delta utc from utc on.
 */
public class PedometerRunningCalorieData {
	protected String deviceId;
	protected String broadcastId;
	protected long utc;
	protected int deltaUtc;
	protected int remainCount;
	protected int currentUploadingCount;
	protected List calories;
	protected Date measureTime;
}
