/*
 * Lists the repeat kinds with the one-byte codes KRepeatSetting writes; the static lookup maps a
 * code back and returns None for unknown codes.
 */
package com.calrovia.ble.bean.kchiing;

public enum KRepeatType {
	None(0x00),
	Numbers(0x01),
	Minutes(0x02);
	private int value;

	private KRepeatType(int value) {
		this.value = value;
	}

	public int getRepeatType() {
		return value;
	}

	public static KRepeatType getRepeatType(int value) {
		for (KRepeatType repeatType : KRepeatType.values()) {
			if (repeatType.getRepeatType() == value) {
				return repeatType;
			}
		}
		return KRepeatType.None;
	}
}
