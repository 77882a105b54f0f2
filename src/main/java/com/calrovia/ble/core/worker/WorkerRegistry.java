package com.calrovia.ble.core.worker;

import com.calrovia.ble.gatt.DeviceWorker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device workers by tag (a device's upper-case address).
 */
public class WorkerRegistry {

	private static final WorkerRegistry INSTANCE = new WorkerRegistry();

	private final Map<String, DeviceWorker> workers = new ConcurrentHashMap<String, DeviceWorker>();

	public static WorkerRegistry getInstance() {
		return INSTANCE;
	}

	/** A later worker for the same tag takes the place of the earlier one. */
	public void register(String tag, DeviceWorker worker) {
		workers.put(tag, worker);
	}

	/** null when no worker is registered under the tag. */
	public DeviceWorker getWorker(String tag) {
		return tag == null ? null : workers.get(tag);
	}
}
