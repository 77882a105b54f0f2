/*
 * Runnable, posted after a call-service write completes, that asks the owner's connection handler
 * for a call-message push for this device.
 */
package com.calrovia.ble.device.session;

import com.calrovia.ble.bean.constant.PacketProfile;

class CallMessagePushTask implements Runnable {
	
	final CallServiceGattCallback owner;
	
	CallMessagePushTask(CallServiceGattCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.manager.getConnectionHandler().onPushRequest(owner.manager.deviceId, PacketProfile.PUSH_CALL_MESSAGE);
	}

}
