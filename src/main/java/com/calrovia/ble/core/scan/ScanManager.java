package com.calrovia.ble.core.scan;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The scans the SDK runs for single devices (to find one again before connecting to it), by the
 * device's MAC address. A session stops its device's scan when it no longer wants the device.
 */
public class ScanManager {

	private static final ScanManager INSTANCE = new ScanManager();

	private final Map<String, ScanTaskBase> scans = new ConcurrentHashMap<String, ScanTaskBase>();

	public static ScanManager getInstance() {
		return INSTANCE;
	}

	/** Runs the scan for the device, in place of one that runs for it already. */
	public void startScan(String macAddress, ScanTaskBase scan, long timeoutMillis) {
		ScanTaskBase running = scans.put(macAddress, scan);
		if (running != null) {
			running.stop();
		}
		scan.start(timeoutMillis);
	}

	/** Stops the device's scan, when one runs. */
	public void stopScan(String macAddress) {
		ScanTaskBase scan = macAddress == null ? null : scans.remove(macAddress);
		if (scan != null) {
			scan.stop();
		}
	}
}
