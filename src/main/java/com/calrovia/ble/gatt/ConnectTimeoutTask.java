/*
 * Runnable run on a connection timeout: it reports a CONNECT_TIMEOUT error for the worker's
 * device, logs the device id, and then hands control to the worker's onConnectTimeout.
 */
package com.calrovia.ble.gatt;

import com.calrovia.ble.core.event.GattEventDispatcher;
import com.calrovia.ble.core.event.model.GattErrorCode;
import com.calrovia.ble.report.LogEventType;

class ConnectTimeoutTask implements Runnable {
    final DeviceWorker worker;

    ConnectTimeoutTask(DeviceWorker worker) {
        this.worker = worker;
    }

    public void run() {
        GattEventDispatcher.getInstance().reportError(GattErrorCode.CONNECT_TIMEOUT, worker.deviceInfo, worker);
        String msg = "connection timeout message >> " + worker.deviceId;
        worker.printLogMessage(worker.getSupperLogInfo(worker.logTag, msg, LogEventType.Operating_Msg, null, true));
        // The error report and the log entry come before the worker's own timeout handling runs.
        worker.onConnectTimeout();
    }
}
