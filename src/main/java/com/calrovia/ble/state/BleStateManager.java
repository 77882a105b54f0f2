package com.calrovia.ble.state;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.calrovia.ble.core.BleSessionManager;

/**
 * The phone's Bluetooth side: whether the adapter is on, and the devices it knows (by address,
 * bonded, connected over GATT).
 */
public class BleStateManager {

	private static final BleStateManager INSTANCE = new BleStateManager();

	public static BleStateManager getInstance() {
		return INSTANCE;
	}

	public boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/** The adapter state (BluetoothAdapter.STATE_OFF, STATE_ON, ...); STATE_OFF without an adapter. */
	public int getState() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter == null ? BluetoothAdapter.STATE_OFF : adapter.getState();
	}

	/** The device of this address (upper case, with colons); null without an adapter. */
	public BluetoothDevice getRemoteDevice(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter == null ? null : adapter.getRemoteDevice(address);
	}

	/** The bonded device of this address, or null. */
	public BluetoothDevice getBondedDevice(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || address == null || adapter.getBondedDevices() == null) {
			return null;
		}
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			if (address.equalsIgnoreCase(device.getAddress())) {
				return device;
			}
		}
		return null;
	}

	/** The device of this address when the phone has a GATT link to it, or null. */
	public BluetoothDevice getConnectedDevice(String address) {
		Context context = BleSessionManager.getInstance().getContext();
		if (context == null || address == null) {
			return null;
		}
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager == null) {
			return null;
		}
		for (BluetoothDevice device : manager.getConnectedDevices(BluetoothProfile.GATT)) {
			if (address.equalsIgnoreCase(device.getAddress())) {
				return device;
			}
		}
		return null;
	}

	/** Starts service discovery on the link to the device at address. */
	public boolean discoverServices(BluetoothGatt gatt, String address) {
		return gatt != null && gatt.discoverServices();
	}

	/**
	 * Lets go of the phone's cached link to the device before a new connect: the gatt the
	 * session manager holds for it is closed.
	 */
	public void releaseDevice(BluetoothDevice device) {
		BleSessionManager.getInstance().close(device.getAddress(), null, true);
	}

	/** Asks the phone to bond with the device; false when the request is refused. */
	public boolean bindDevice(BluetoothDevice device) {
		return device != null && device.createBond();
	}

	/* Appended for the 001 scanner (scan.DeviceScanner), which scans through the phone's adapter. */

	/** The LE scans running, by the SDK callback that takes their results. */
	private final java.util.Map<com.calrovia.ble.scan2.ScanCallback, android.bluetooth.le.ScanCallback> scans =
			new java.util.concurrent.ConcurrentHashMap<com.calrovia.ble.scan2.ScanCallback, android.bluetooth.le.ScanCallback>();

	/**
	 * Starts an LE scan, unfiltered; each device it sees goes to the callback as a BleScanResults.
	 * False when the adapter is off or has no LE scanner.
	 */
	@android.annotation.SuppressLint("MissingPermission")
	public boolean startScan(final com.calrovia.ble.scan2.ScanCallback callback) {
		android.bluetooth.le.BluetoothLeScanner scanner = getLeScanner();
		if (scanner == null) {
			return false;
		}
		android.bluetooth.le.ScanCallback leCallback = new android.bluetooth.le.ScanCallback() {
			@Override
			public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
				com.calrovia.ble.bean.BleScanResults results = new com.calrovia.ble.bean.BleScanResults();
				results.setAddress(result.getDevice().getAddress());
				callback.onScanResults(results);
			}
		};
		scans.put(callback, leCallback);
		scanner.startScan(leCallback);
		return true;
	}

	/** Stops the callback's scan, when one runs; the callback is told it stopped. */
	@android.annotation.SuppressLint("MissingPermission")
	public void stopScan(com.calrovia.ble.scan2.ScanCallback callback) {
		android.bluetooth.le.ScanCallback leCallback = scans.remove(callback);
		if (leCallback == null) {
			return;
		}
		android.bluetooth.le.BluetoothLeScanner scanner = getLeScanner();
		if (scanner != null) {
			scanner.stopScan(leCallback);
		}
		callback.onScanStopped();
	}

	private android.bluetooth.le.BluetoothLeScanner getLeScanner() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
	}
}
