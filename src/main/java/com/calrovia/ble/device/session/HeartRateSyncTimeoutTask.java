/*
 * Runs when a heart-rate sync gets no reply in time: it clears the writing flag, logs and reports
 * the sync as failed, then sends the next queued response so the queue keeps moving.
 */
package com.calrovia.ble.device.session;

import com.calrovia.ble.report.LogEventType;

class HeartRateSyncTimeoutTask implements Runnable {

	final PedometerConnection manager;
	
	HeartRateSyncTimeoutTask(PedometerConnection session){
		this.manager = session;
	}
	
	@Override
	public void run() {
		manager.setWriting(false, "sync heart rate timeout");
		
		manager.printLogMessage(manager.getSupperLogInfo(manager.logTag, "failed to sync heart rate,timeout", LogEventType.Callback_Message, null, true));
		manager.notifyHeartRateSyncResult(false, 28);
		
		manager.writeResponsePacket(manager.nextResponsePacket());
	}

}
