/*
 * Relays upgrade callbacks from an upgrade worker to the PedometerConnection's own listener. On a
 * final success or failure it first clears the upgrade file, stores the status and zeroes the
 * progress. It also resumes a reconnect that was held back while the upgrade ran, as flagged by
 * reconnectPending.
 */
package com.calrovia.ble.connection.session;

import com.calrovia.ble.OnDeviceUpgradeListener;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.report.LogEventType;

class UpgradeListener implements OnDeviceUpgradeListener {


    final PedometerConnection upgradeWorker;

    UpgradeListener(PedometerConnection upgradeWorker) {
        this.upgradeWorker = upgradeWorker;
    }


    @Override
    public void onDeviceUpgradeProcess(int percent) {
        //透传升级进度
        if (upgradeWorker.upgradeListener != null)
            upgradeWorker.upgradeListener.onDeviceUpgradeProcess(percent);

    }

    /**
     * 升级进度都会上传， 升级结果状态都会上报
     */
    @Override
    public void onDeviceUpdradeStateChange(String macAddress, DeviceUpgradeStatus deviceSyncState, int resutState) {
        // Only terminal states reset upgrade state; intermediate states pass straight through to
        // the listener.
        if (DeviceUpgradeStatus.UPGRADE_FAILURE == deviceSyncState || DeviceUpgradeStatus.UPGRADE_SUCCESS == deviceSyncState) {

            String message = "upgrade status change from upgrade worker >> " + deviceSyncState;
            upgradeWorker.printLogMessage(upgradeWorker.getSupperLogInfo(upgradeWorker.macAddress, message, LogEventType.Upgrade_Message
                    , null, true));

            upgradeWorker.upgradeFile = null;
            upgradeWorker.upgradeStatus = deviceSyncState;
            upgradeWorker.upgradeProgress = 0;

            //其他地方有请求重连  在这里回复处理
            if (upgradeWorker.reconnectPending) {
                // The flag is cleared before resuming, so the deferred reconnect runs once.
                upgradeWorker.reconnectPending = false;
                upgradeWorker.resumeReconnect();
            }
        }

        // The outer listener hears every state, after the connection's own fields have been
        // updated for terminal ones.
        if (upgradeWorker.upgradeListener != null)
            upgradeWorker.upgradeListener.onDeviceUpdradeStateChange(macAddress, deviceSyncState, resutState);
    }

}
