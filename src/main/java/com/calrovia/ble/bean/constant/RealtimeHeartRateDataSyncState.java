package com.calrovia.ble.bean.constant;

/**
 * Whether a device is asked to send its heart rate as it measures it: not asked yet, started or
 * stopped.
 */
public enum RealtimeHeartRateDataSyncState {
	UNKNOWN,
	START,
	STOP
}
