package com.calrovia.ble.broadcast;

/**
 * The kind of an A6 message, chosen from its first packet; PacketHandler routes on it.
 */
public enum PacketType {
	LOGIN_REQUEST_PACKAGE,
	INIT_REQUEST_PACKAGE,
	ACK_DATA_PACKAGE,
	SETTING_RESPONSE_DATA_PACKAGE,
	USER_INFO_DATA_PACKAGE,
	MEASURE_DATA_PACKAGE
}
