package com.calrovia.ble.bean.constant;

/**
 * The protocol a device speaks. LsDeviceInfo keeps it as the constant's name, which valueOf reads
 * back.
 */
public enum ProtocolType {
	UNKNOWN,
	A2,
	A3,
	A3_1,
	A3_3,
	A5,
	A6,
	GENERIC_FAT,
	KITCHEN_PROTOCOL,
	STANDARD,
	WECHAT,
	WECHAT_PEDOMETER,
	WECHAT_CALL_PEDOMETER,
	WECHAT_WEIGHT_SCALE,
	WECHAT_GLUCOSE_METER,
	BLOOD_PRESSURE_COMMAND_START_PROTOCOL,
	UPGRADE,
	APOLLO_UPGRADE
}
