package com.calrovia.ble.bean;

/**
 * Scan timing constants in milliseconds; for example, 10 * 1000 is 10 seconds.
 */
public abstract class ManagerConfig {
	
	/**
	 * Maximum scan time period
	 */
	public static final long SCANNING_TIME = 10 * 1000;
	/**
	 * The pause between scans
	 */
	public static final long PAUSES_TIME = 10 * 1000;
	/**
	 * Minimum pause between scans
	 */
	public static final long MIN_PAUSES_TIME = 3 * 1000;
}
