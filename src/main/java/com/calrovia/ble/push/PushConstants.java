/*
 * Integer message codes, bundle key strings, setting type names and timing limits shared by push
 * code in this package; PushNotifier tags handler messages with CODE_TWO through CODE_FIVE and
 * keys their bundles with MAC_KEY, DATA_KEY, CMD_VERSION_KEY, PUSH_CMD_KEY and ERROR_CODE_KEY.
 */
package com.calrovia.ble.push;

import com.calrovia.ble.core.BaseManager;

/**
 * 定义常量实体类，用于统一管理
 */
public abstract class PushConstants extends BaseManager {

	/**
	 * Package-private, so only code in com.calrovia.ble.push reads these; PushNotifier reaches
	 * them through its UserInfoManager.
	 */
	final int CODE_ONE = 1;
	final int CODE_TWO = 2;
	final int CODE_THREE = 3;
	final int CODE_FOUR = 4;
	final int CODE_FIVE = 5;
	final int CODE_SIX = 6;
	final int CODE_SEVEN = 7;

	final String MAC_KEY ="mac";
	final String DATA_KEY ="data";
	final String CMD_VERSION_KEY ="cmdVersion";
	final String PUSH_CMD_KEY ="pushCmd";
	final String ERROR_CODE_KEY ="errorCode";

	final String PEDOMETER_USER_INFO_TYPE = "PEDOMETER_USER_INFO";
	final String PEDOMETER_ALARM_CLOCK_TYPE = "PEDOMETER_ALARM_CLOCK";
	final String WEIGHT_USER_INFO_TYPE="WEIGHT_USER_INFO";
	final String VIBRATION_VOICE_TYPE = "VIBRATION_VOICE";

	final long TIMEOUT_MILLIS = 10 * 1000;
	/**
	 * onAppMessageReceived resends only while a key's count is below this, so one MAC#appId pair
	 * gets at most three resends (counts 0, 1, 2) before its entry is dropped.
	 */
	final int MAX_RETRY_COUNT = 3;

}
