package com.calrovia.ble.bean;

/**
 * One walking, running or pausing span of a sport session, from its start to its end UTC; state 1 is moving, 0 paused.
 */
public class SportsWalkingState {
	private long startUTC;
	private long endUTC;
	private int state;

	public void setStartUTC(long startUTC) {
		this.startUTC = startUTC;
	}

	public void setEndUTC(long endUTC) {
		this.endUTC = endUTC;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public String toString() {
		return "SportsWalkingState [startUTC=" + startUTC + ", endUTC=" + endUTC + ", state=" + state + "]";
	}
}
