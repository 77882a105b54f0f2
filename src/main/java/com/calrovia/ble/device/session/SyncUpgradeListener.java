package com.calrovia.ble.device.session;

import com.calrovia.ble.OnDeviceUpgradeListener;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.report.LogEventType;

/**
 * Follows the upgrade that a PedometerConnection handed to the upgrade manager: it keeps the
 * session's upgrade state and passes every callback on to the app's listener of the upgrade.
 */
class SyncUpgradeListener implements OnDeviceUpgradeListener {

	final PedometerConnection manager;

	SyncUpgradeListener(PedometerConnection session) {
		this.manager = session;
	}

	@Override
	public void onDeviceUpgradeProcess(int percent) {
		if (manager.upgradeListener != null) {
			manager.upgradeListener.onDeviceUpgradeProcess(percent);
		}
	}

	/**
	 * A final state (success or failure) ends the upgrade on the session: the file is dropped, the
	 * state kept, and a reconnect refused during the upgrade is made now.
	 */
	@Override
	public void onDeviceUpdradeStateChange(String macAddress, DeviceUpgradeStatus status, int code) {
		if (DeviceUpgradeStatus.UPGRADE_FAILURE == status || DeviceUpgradeStatus.UPGRADE_SUCCESS == status) {
			manager.printLogMessage(manager.getSupperLogInfo(manager.deviceId, "upgrade status change from upgrade worker >> " + status,
					LogEventType.Upgrade_Message, null, true));
			manager.upgradeFile = null;
			manager.upgradeStatus = status;
			if (manager.reconnectPending) {
				manager.reconnectPending = false;
				manager.retryConnection();
			}
		}
		if (manager.upgradeListener != null) {
			manager.upgradeListener.onDeviceUpdradeStateChange(macAddress, status, code);
		}
	}
}
