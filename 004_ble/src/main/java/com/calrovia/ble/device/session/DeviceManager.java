package com.calrovia.ble.device.session;

import com.calrovia.ble.core.worker.WorkerRegistry;
import com.calrovia.ble.gatt.AbstractGattConnection;
import com.calrovia.ble.gatt.DeviceWorker;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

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

	/** Tags of the devices whose call (ANCS) service the app turned on. */
	private final Set<String> callServiceDevices = new CopyOnWriteArraySet<String>();

	/**
	 * Whether the app takes the device's data: its worker has the app's callback. A session on a
	 * device nobody takes data from runs no handshake.
	 */
	public boolean isBound(String tag) {
		DeviceWorker worker = getWorker(tag);
		return worker instanceof AbstractGattConnection && ((AbstractGattConnection) worker).getProtocolConfig() != null;
	}

	/** Whether the app turned the device's call service on: its sessions then enable that service alone. */
	public boolean isCallServiceEnabled(String tag) {
		return tag != null && callServiceDevices.contains(tag.toUpperCase());
	}

	public void setCallServiceEnabled(String tag, boolean enabled) {
		if (enabled) {
			callServiceDevices.add(tag.toUpperCase());
		} else {
			callServiceDevices.remove(tag.toUpperCase());
		}
	}
}
