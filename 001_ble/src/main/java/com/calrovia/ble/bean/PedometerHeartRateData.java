package com.calrovia.ble.bean;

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
	protected List heartRates;
	protected Date measureTime;
}
