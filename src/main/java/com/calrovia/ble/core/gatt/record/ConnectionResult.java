package com.calrovia.ble.core.gatt.record;

/**
 * How one connect attempt ended: never up, a GATT error, or down after a long, short or instant
 * time up (UNKNOWN while it lasts).
 */
public enum ConnectionResult {
	UNKNOWN,
	CONNECTION_ERROR,
	CONNECT_FAILURE,
	CONNECTION_SUCCESS,
	SHORT_DISCONNECT,
	INSTANT_DISCONNECT
}
