package com.calrovia.ble.core.scan;

import com.calrovia.ble.bean.BleScanResults;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The latest scan result of each device a scan has seen, by address (any case), so that a failed
 * connect can tell whether the device was in reach.
 */
public class ScanResultCache {

	private static final ScanResultCache INSTANCE = new ScanResultCache();

	private final Map<String, BleScanResults> results = new ConcurrentHashMap<String, BleScanResults>();

	public static ScanResultCache getInstance() {
		return INSTANCE;
	}

	/** Keeps the result as its device's latest. */
	public void putScanResult(BleScanResults result) {
		results.put(result.getAddress().toUpperCase(Locale.ENGLISH), result);
	}

	/** The device's latest scan result, or null when no scan has seen it. */
	public BleScanResults getScanResult(String macAddress) {
		return macAddress == null ? null : results.get(macAddress.toUpperCase(Locale.ENGLISH));
	}
}
