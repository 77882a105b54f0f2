/*
 * Timer task that, when fired, logs a warning and calls the worker's timeout handler only if the
 * worker's hasCharacteristicResponse flag is still false.
 */
package com.calrovia.ble.protocol;

import com.calrovia.ble.core.log.BleLogger;

import java.util.TimerTask;

class CharacteristicTimeoutTask extends TimerTask {
	final ProtocolWorker owner;

	CharacteristicTimeoutTask(ProtocolWorker worker) {
		this.owner= worker;
	}

	public void run() {
		if (!this.owner.hasCharacteristicResponse) {
			BleLogger.log(this, "Warning,no response from character...", 1);
			this.owner.handleOperationTimeout();
		}
	}
}
