/*
 * Runnable that, each time it runs, asks its worker to perform working step 17.
 */
package com.calrovia.ble.protocol;

class ProtocolRunnable implements Runnable {
	final ProtocolWorker owner;

	ProtocolRunnable(ProtocolWorker worker) {
		this.owner= worker;
	}

	public void run() {
		this.owner.handleWorkingStep(17);
	}
}
