package com.calrovia.ble.pairing;

import java.util.ArrayList;

/**
 * Hands a PairingConnection's user list to its caller once no entry has come for a while (the
 * device does not say how many users it holds); the list then starts empty again.
 */
class UserListRunnable implements Runnable {

	final PairingConnection owner;

	UserListRunnable(PairingConnection connection) {
		this.owner = connection;
	}

	@Override
	public void run() {
		if (owner.getEventCallback() != null) {
			owner.getEventCallback().onDeviceListReceived(owner.macAddress, new ArrayList(owner.userInfoList));
			owner.userInfoList = new ArrayList();
		}
	}
}
