package com.calrovia.ble.connection.session;

import com.calrovia.ble.bean.constant.PacketProfile;

/**
 * Runs 600 ms after a call-service write left nothing queued: a write queued meanwhile goes out,
 * else the push is done and its sender hears that PUSH_CALL_MESSAGE went through.
 */
class RetryRunnable implements Runnable {
	final CallWorkerCallback owner;

	RetryRunnable(CallWorkerCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		CallWorker worker = owner.worker;
		if (worker.pollMessage(false) != null) {
			worker.sendNext();
		} else {
			worker.getPushCallback().onPacketProfileChanged(worker.deviceAddress, PacketProfile.PUSH_CALL_MESSAGE);
		}
	}
}
