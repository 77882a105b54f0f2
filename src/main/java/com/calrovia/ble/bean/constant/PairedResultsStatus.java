package com.calrovia.ble.bean.constant;

/**
 * 配对结果状态枚举（一般为自动配对过程中的返回状态）
 */
public enum PairedResultsStatus
{
	/**
	 * 配对成功
	 */
	PAIR_SUCCESSFULLY,
	/**
	 * 配对失败
	 */
	PAIR_FAILED;
}
