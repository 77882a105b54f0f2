package com.calrovia.ble.pairing;

/** Runs a PairingConnection's reconnect decision (tryReconnect) on its handler, after a lost link. */
class ReconnectRunnable implements Runnable {

	final PairingConnection owner;

	ReconnectRunnable(PairingConnection connection) {
		this.owner = connection;
	}

	@Override
	public void run() {
		owner.tryReconnect();
	}
}
