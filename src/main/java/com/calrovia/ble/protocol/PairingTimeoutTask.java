/*
 * Timer task that, once fired, logs a pairing failure and calls the worker's timeout handler
 * without checking any response flag.
 */
package com.calrovia.ble.protocol;

import com.calrovia.ble.core.log.BleLogger;

import java.util.TimerTask;

class PairingTimeoutTask extends TimerTask {
	final ProtocolWorker owner;

	PairingTimeoutTask(ProtocolWorker worker) {
		this.owner= worker;
	}

	public void run() {
		BleLogger.log(this, "Pairing times out,failed to paired device....", 1);
		this.owner.handleOperationTimeout();
	}
}
