/*
 * Runnable that HistoryDataSyncer posts with a two-second delay for one device; when it runs, it
 * drops that device's timeoutTasks entry and reports END at 100 percent.
 */
package com.calrovia.ble.callback2;

import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.bean.constant.DataSyncingState;

class SyncTimeoutTask implements Runnable {
    private ReceiveDataCallback callback;
    private String macAddress;
    final HistoryDataSyncer owner;

    public SyncTimeoutTask(HistoryDataSyncer syncer, String mac, ReceiveDataCallback callback) {
        owner = syncer;
        macAddress = mac;
        this.callback = callback;
    }

    @Override
    public void run() {
        if ((SyncTimeoutTask) owner.timeoutTasks.get(macAddress) != null) {
            owner.timeoutTasks.remove(macAddress);
        }
        // notifyState ignores this END unless the device is in START or SYNCING.
        owner.notifyState(callback, macAddress, DataSyncingState.END, 100);
    }
}
