package com.calrovia.ble.protocol.worker.pairing;

/**
 * Connects an ActionReporter to its scale again.
 */
class ReconnectTask implements Runnable {
    final ActionReporter worker;

    ReconnectTask(ActionReporter worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        worker.reconnect();
    }
}
