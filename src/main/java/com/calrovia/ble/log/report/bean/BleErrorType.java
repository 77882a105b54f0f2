/*
 * Enumerates BLE error categories, each bound through the private constructor to a fixed integer
 * code that getErrorCode returns unchanged.
 */
package com.calrovia.ble.log.report.bean;

/**
 * 错误项枚举
 */
public enum BleErrorType {
	
	/**
	 *未知错误 
	 */
	UNKNOWN(0x00),
	/**
	 * 扫描错误
	 */
	SCAN_ERROR(0x100),
	/**
	 * 连接错误
	 */
	GATT_CONNECT_ERROR(0x101),
	/**
	 * 服务发现错误
	 */
	GATT_DISCOVER_SERVICE_ERROR(0x102),
	/**
	 * 特征通知错误
	 */
	SET_NOTIFY_OR_INDICATE_ERROR(0x103),
	/**
	 * 信息读取错误
	 */
	READ_DEVICE_INFO_ERROR(0x104),
	/**
	 * 数据写入错误
	 */
	PUSH_MESSAGE_ERROR(0x105),
	/**
	 * CRC校验错误
	 */
	CRC_ERROR(0x106),
	/**
	 * 异常断开连接
	 */
	ABNORMAL_DISCONNECT_ERROR(0x107),
	/**
	 * 来电提醒写入错误
	 */
	PUSH_CALL_MESSAGE_ERROR(0x108),
	/**
	 * 频繁断开连接
	 */
	FREQUENTLY_DISCONNECTION(0x109),
	
	/**
	 * 睡眠数据丢失
	 */
	SLEEP_DATA_LOST(0x110),

    /**
     * 心率数据丢失
     */
    HEART_RATE_DATA_LOST(0x111),
    
    /**
     * ANCS消息数据丢失
     */
    ANCS_MESSAGE_DATA_LOST(0x112);
    
	
	/**
	 * Codes are written in hex, so FREQUENTLY_DISCONNECTION 0x109 is 265 and SLEEP_DATA_LOST 0x110
	 * is 272; no constant uses 0x10A to 0x10F.
	 */
	private int  errorCode;
	private BleErrorType(int errorCode)
	{
		this.errorCode=errorCode;
	}
	public int getErrorCode() {
		return errorCode;
	}
	
	

}
