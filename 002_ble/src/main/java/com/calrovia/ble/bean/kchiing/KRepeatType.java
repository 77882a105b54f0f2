/*
 * Repeat kinds with the one-byte codes KRepeatSetting writes; getRepeatType maps a code back and
 * returns None for any code not listed.
 */
package com.calrovia.ble.bean.kchiing;

public enum KRepeatType {

	/**
	 * 不重复
	 */
	None(0x00),

	/**
	 * 指定次数
	 */
	Numbers(0x01),

	/**
	 * 分钟
	 */
	Minutes(0x02);

	// 构造器
	KRepeatType(int value) {
		this.value = value;
	}

	/**
	 * 重复类型标识
	 */
	private int value;

	public static KRepeatType getRepeatType(int value) {
		for (KRepeatType repeatType : KRepeatType.values()) {
			if (repeatType.getRepeatType() == value) {
				return repeatType;
			}
		}
		return KRepeatType.None;
	}

	public int getRepeatType() {
		return value;
	}


}
