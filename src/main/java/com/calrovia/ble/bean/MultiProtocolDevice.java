/*
 * Pairs a scanned Bluetooth device with its device info. Every accessor is synchronized on the
 * instance, so each single read or write is visible across threads, but reading both fields
 * together is not atomic.
 */
package com.calrovia.ble.bean;

import android.bluetooth.BluetoothDevice;

public class MultiProtocolDevice {
	/**
	 * the ble device scanned
	 */
	private BluetoothDevice bleDevice;
	/**
	 * the calrovia device info
	 */
	private LsDeviceInfo lsDevcie;

	public synchronized BluetoothDevice getBleDevice() {
		return bleDevice;
	}

	public synchronized void setBleDevice(BluetoothDevice bleDevice) {
		this.bleDevice = bleDevice;
	}

	public synchronized LsDeviceInfo getLsDevcie() {
		return lsDevcie;
	}

	public synchronized void setLsDevcie(LsDeviceInfo lsDevcie) {
		this.lsDevcie = lsDevcie;
	}
}
