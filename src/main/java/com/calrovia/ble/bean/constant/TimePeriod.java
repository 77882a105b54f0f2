package com.calrovia.ble.bean.constant;

/**
 * How long a span of time was: up to 5 seconds, up to 600 seconds, or longer.
 */
public enum TimePeriod {
	UNKNOWN,
	PERIOD_5,
	PERIOD_600,
	PERIOD_MAX
}
