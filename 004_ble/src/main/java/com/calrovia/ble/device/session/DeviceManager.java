package com.calrovia.ble.device.session;

import com.calrovia.ble.core.worker.WorkerRegistry;
import com.calrovia.ble.gatt.DeviceWorker;

/**
 * Keeps the sessions of the devices the app works with.
 */
public class DeviceManager {

	private static final DeviceManager INSTANCE = new DeviceManager();

	public static DeviceManager getInstance() {
		return INSTANCE;
	}

	/** The worker registered under the tag (a device's upper-case address), or null. */
	public DeviceWorker getWorker(String tag) {
		return WorkerRegistry.getInstance().getWorker(tag);
	}
}
