package com.calrovia.ble.bean;

/**
 * One running or pausing span of a run, from its start to its end UTC; state 1 is moving, 0 paused.
 */
public class RunningState {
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
		return "RunningState [startUTC=" + startUTC + ", endUTC=" + endUTC + ", state=" + state + "]";
	}
}
