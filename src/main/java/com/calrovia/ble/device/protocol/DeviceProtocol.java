package com.calrovia.ble.device.protocol;

import com.calrovia.ble.protocol.worker.BaseConnection;

/**
 * A device's pairing or setting job as its manager holds it: the session that does it.
 */
public class DeviceProtocol {

	private final BaseConnection session;

	public DeviceProtocol(BaseConnection session) {
		this.session = session;
	}

	public BaseConnection getSession() {
		return session;
	}

	/** Ends the job: the session takes its link down. */
	public void close() {
		session.disconnect();
	}
}
