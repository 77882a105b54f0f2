package com.calrovia.ble.connection;

import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.state.BleStateManager;

/**
 * Ends a connection attempt that has run out of time.
 */
class ConnectTimeoutTask implements Runnable {

    final DeviceConnection connection;

    /**
     * Creates a new connect timeout watchdog for the given connection.
     *
     * @param conn The parent connection to monitor for timeout.
     */
    ConnectTimeoutTask(DeviceConnection conn) {
        this.connection = conn;
    }

    @Override
    public void run() {
        BleStateManager manager = BleStateManager.getInstance();
        // With Bluetooth off this reports FAILED_BLUETOOTH_CLOSE and returns, leaving timeouts and
        // the connection as they are.
        if (!manager.isEnabled()) {
            connection.notifyResult(
                    connection.deviceInfo,
                    ResultCode.FAILED_BLUETOOTH_CLOSE);
            return;
        }
        connection.notifyResult(
                connection.deviceInfo,
                ResultCode.TIMEOUT);

        // Stop the remaining timeouts before cancelling, so none fires after the TIMEOUT result.
        connection.cancelTimeouts();
        connection.cancelConnection(
                DisconnectStatus.CANCEL);

    }
}
