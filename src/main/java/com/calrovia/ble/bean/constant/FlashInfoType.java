package com.calrovia.ble.bean.constant;

/**
 * The flash chip that a flash data message reads.
 */
public enum FlashInfoType {
	BLUETOOTH_CHIP,
	EXTERNAL_FALSH_CHIP,
	EXTERNAL_MCU_FLASH_CHIP
}
