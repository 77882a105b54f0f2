/*
 * Runnable that ends a Wi-Fi configuration attempt on its WifiDeviceConnection. With Bluetooth
 * enabled, it reports CONFIG_FAILURE with code 0x15, drops the owner's pending callbacks and
 * disconnects with CANCEL. With Bluetooth off, it only logs a Reconnect_Message entry.
 */
package com.calrovia.ble.connection;

import com.calrovia.ble.bean.constant.DeviceConfigState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.state.BleStateManager;

class ConfigRequestTask implements Runnable {


    final WifiDeviceConnection owner;

    ConfigRequestTask(WifiDeviceConnection connection) {
        owner = connection;
    }

    @Override
    public void run() {
        boolean bleEnabled = BleStateManager.getInstance().isBluetoothEnabled();
        if (!bleEnabled) {
            owner.printLogMessage(owner.getSupperLogInfo(owner.deviceId,
                    "unhandle connection request,bluetooth status error..",
                    LogEventType.Reconnect_Message, null, false));
            return;
        }
        // The failure is reported before teardown, so listeners receive the result even though the
        // link closes right after.
        owner.onConfigResult(owner.deviceInfo, DeviceConfigState.CONFIG_FAILURE, 0x15);
        owner.cancelPendingCallbacks();
        owner.handleDisconnect(DisconnectStatus.CANCEL);
    }
}
