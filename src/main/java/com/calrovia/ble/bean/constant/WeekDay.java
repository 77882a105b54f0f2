/*
 * The seven days of the week, with Monday first at ordinal 0.
 */
package com.calrovia.ble.bean.constant;

public enum WeekDay {
	MONDAY,
	TUESDAY,
	WEDNESDAY,
	THURSDAY,
	FRIDAY,
	SATURDAY,
	SUNDAY
}
