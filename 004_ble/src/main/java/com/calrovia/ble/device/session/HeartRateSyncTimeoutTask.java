package com.calrovia.ble.device.session;

import com.calrovia.ble.device.log.model.LogCategory;

/**
 * When a heart rate sync times out, this task frees the writing flag and reports failure with code
 * 28. It then sends the next queued response so the queue keeps moving.
 */
class HeartRateSyncTimeoutTask implements Runnable {

	final PedometerConnection manager;
	
	HeartRateSyncTimeoutTask(PedometerConnection session){
		this.manager = session;
	}
	
	@Override
	public void run() {
		manager.setWriting(false, "sync heart rate timeout");
		
		manager.printLogMessage(manager.getSupperLogInfo(manager.logTag, "failed to sync heart rate,timeout", LogCategory.Callback_Message, null, true));
		PedometerConnection.notifyHeartRateSyncResult(manager,false, 28);
		
		manager.sendCommand(manager.nextResponsePacket());
	}

}
