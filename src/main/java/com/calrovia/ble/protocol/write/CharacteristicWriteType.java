package com.calrovia.ble.protocol.write;

/**
 * What a characteristic write answers or carries, so the write's result can be told apart.
 */
public enum CharacteristicWriteType {
	UNKNOWN,
	RESPONSE_A5_AUTH,
	RESPONSE_A5_DATA_CONFIRM,
	RESPONSE_CALL_MESSAGE,
	RESPONSE_PUSH_COMMAND,
	RESPONSE_QUERY_MESSAGE,
	RESPONSE_WECHAT_AUTH,
	RESPONSE_WECHAT_DATA_CONFIRM,
	RESPONSE_WECHAT_INIT
}
