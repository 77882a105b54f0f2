/*
 * Runnable that cancels a pairing attempt on its PairingConnection. It clears the owner's pending
 * tasks and disconnects with CANCEL when Bluetooth is enabled. Otherwise it logs a
 * Reconnect_Message entry and leaves the connection untouched.
 */
package com.calrovia.ble.connection;

import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.core.log.type.LogCategory;
import com.calrovia.ble.manager.BleStateManager;

class PairRequestTask implements Runnable {


    final PairingConnection owner;

    PairRequestTask(PairingConnection connection) {
        owner = connection;
    }

    @Override
    public void run() {
        boolean bleEnabled = BleStateManager.getInstance().isBluetoothEnabled();
        if (!bleEnabled) {
            owner.printLogMessage(owner.getSupperLogInfo(owner.deviceId,
                    "unhandle connection request,bluetooth status error..",
                    LogCategory.Reconnect_Message, null, false));
            return;
        }
        // Pending tasks are cleared first so none of them runs once the disconnect starts.
        owner.cancelPendingTasks();
        owner.disconnect(DisconnectStatus.CANCEL);
    }
}
