package com.calrovia.ble.bean.constant;

/**
 * Sport modes of a pedometer, with the mode number the device uses for each.
 */
public enum PedometerSportsType {
	UNKNOWN(0),
	RUNNING(1),
	BADMINTON(2),
	BASKETBALL(3),
	BODY_BUILDING(4),
	CYCLING(5),
	FOOTBALL(6),
	PING_PONG(7),
	VOLLEYBALL(8),
	YOGA(9),
	RUNNABLE_NEW(10),
	FITNESS_DANCE(11),
	TAI_CHI(12),
	AEROBIC_SPORT(13),
	AEROBIC_SPORT_12(14),
	AEROBIC_SPORT_6(15);

	private final int sportMode;

	private PedometerSportsType(int sportMode) {
		this.sportMode = sportMode;
	}

	public int getSportMode() {
		return sportMode;
	}
}
