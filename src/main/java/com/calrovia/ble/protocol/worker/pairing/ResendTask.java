package com.calrovia.ble.protocol.worker.pairing;

import com.calrovia.ble.connection.session.DataPackage;

/**
 * Sends the packet at the head of an ActionReporter's packet queue again; posted 3 s after the
 * packet was written, cancelled when the scale answers.
 */
class ResendTask implements Runnable {
    final ActionReporter worker;

    ResendTask(ActionReporter worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        worker.sendDataPackage((DataPackage) worker.packetQueue.peek());
    }
}
