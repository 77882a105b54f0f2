package com.calrovia.ble.config2.protocol;

/**
 * One item of a QueueFactory queue: the step to run and the bytes it writes, null when the step
 * writes nothing or builds its bytes itself.
 */
public class ActionEvent {

	private ConnectStep step;
	private byte[] content;

	public ActionEvent(ConnectStep step, byte[] content) {
		this.step = step;
		this.content = content;
	}

	public ConnectStep getStep() {
		return step;
	}

	public byte[] getContent() {
		return content;
	}

	public void setData(byte[] content) {
		this.content = content;
	}
}
