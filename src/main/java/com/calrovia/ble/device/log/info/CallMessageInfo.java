package com.calrovia.ble.device.log.info;

/**
 * A call message sent to a device, for the action log: when, and of which kind (1 an incoming
 * call).
 */
public class CallMessageInfo {

	private long time;
	private int type;

	public void setTime(long time) {
		this.time = time;
	}

	public void setType(int type) {
		this.type = type;
	}
}
