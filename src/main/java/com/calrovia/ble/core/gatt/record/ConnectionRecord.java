/*
 * Setters store each value as given, with no range or ordering check, and macAddress is fixed by
 * the constructor.
 */
package com.calrovia.ble.core.gatt.record;

import android.bluetooth.BluetoothGatt;

import com.calrovia.ble.bean.constant.TimePeriod;

/**
 * One connect attempt of a device: when it started, came up and went down (0 when not yet), how
 * it ended and how long it lasted.
 */
public class ConnectionRecord {

	private final String macAddress;
	/**
	 * The three times stay 0 until their setters run; a caller wanting how long the link took to
	 * come up subtracts, e.g. connectedTime 1800 minus connectStartTime 1000 gives 800.
	 */
	private long connectStartTime;
	private long connectedTime;
	private long disconnectTime;
	/**
	 * Starts null, not UNKNOWN, until setConnectResult is called, so readers must handle null.
	 */
	private ConnectionResult connectResult;
	private TimePeriod timePeriod;
	private BluetoothGatt gatt;

	public ConnectionRecord(String macAddress) {
		this.macAddress = macAddress;
	}

	public long getConnectStartTime() {
		return connectStartTime;
	}

	public void setConnectStartTime(long connectStartTime) {
		this.connectStartTime = connectStartTime;
	}

	public long getConnectedTime() {
		return connectedTime;
	}

	public void setConnectedTime(long connectedTime) {
		this.connectedTime = connectedTime;
	}

	public long getDisconnectTime() {
		return disconnectTime;
	}

	public void setDisconnectTime(long disconnectTime) {
		this.disconnectTime = disconnectTime;
	}

	public ConnectionResult getConnectResult() {
		return connectResult;
	}

	public void setConnectResult(ConnectionResult connectResult) {
		this.connectResult = connectResult;
	}

	public void setTimePeriod(TimePeriod timePeriod) {
		this.timePeriod = timePeriod;
	}

	public void setGatt(BluetoothGatt gatt) {
		this.gatt = gatt;
	}
}
