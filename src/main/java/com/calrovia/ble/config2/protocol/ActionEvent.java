package com.calrovia.ble.config2.protocol;

import java.util.ArrayList;
import java.util.Arrays;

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

	/** The frames still to write, built from the content on first use. */
	private ArrayList<byte[]> pendingPackets;

	/**
	 * The content split into frames of at most 20 bytes (one characteristic write each), in order.
	 * The list is built once and kept: callers take the frames off it as they write them.
	 */
	public ArrayList<byte[]> getPendingPackets() {
		if (pendingPackets == null) {
			pendingPackets = new ArrayList<byte[]>();
			for (int start = 0; content != null && start < content.length; start += 20) {
				pendingPackets.add(Arrays.copyOfRange(content, start, Math.min(start + 20, content.length)));
			}
		}
		return pendingPackets;
	}
}
