package com.calrovia.ble.bean.constant;

/**
 * What a pedometer's week target counts.
 */
public enum PedometerTargetState {
	STEP,
	CALORIES_KAL,
	DISTANCE_M,
	EXERCISE_AMOUNT
}
