package com.calrovia.ble.config;

import com.calrovia.ble.core.BaseManager;

/**
 * 定义常量实体类，用于统一管理
 */
public abstract class ConfigConstants extends BaseManager {

	/**
	 * These codes and keys are package-private, so only classes in com.calrovia.ble.config can
	 * read them.
	 */
	final int INVALID_CODE = -1;
	final int NORMAL_CODE = 0;
	final int CODE_EIGHT = 8;
	final int CODE_NINE = 9;
	final int CODE_TWELVE =12;		
	final int CODE_TWENTY = 20;	
	final int CODE_TWENTY_ONE = 21;	
	final int CODE_TWENTY_TWO = 22;	
	final int CODE_TWENTY_THREE = 23;	
	
	final String DEVICE_MAC_KEY ="deviceMac";	
	final String PAIRING_MODE_KEY ="pairingMode";
	

}
