package com.calrovia.ble.core.retry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-device records that change how a connection retries: a device with a record may retry
 * more often. The record is the text the SDK shows for the device.
 */
public class ConnectionRetryStore {

	private static final ConnectionRetryStore INSTANCE = new ConnectionRetryStore();

	private final Map<String, String> records = new ConcurrentHashMap<String, String>();

	public static ConnectionRetryStore getInstance() {
		return INSTANCE;
	}

	/** The record of the device, or null when it has none. */
	public String getRecord(String deviceId) {
		return deviceId == null ? null : records.get(deviceId);
	}

	/** Forgets every record. */
	public void clear() {
		records.clear();
	}

	/** Back to the empty store of a fresh start: no record kept. */
	public void reset() {
		clear();
	}
}
