/*
 * Runnable that logs a reconnect message with the worker's device id and then calls onReconnect,
 * with no pending-disconnect check and no state reset.
 */
package com.calrovia.ble.gatt;

import com.calrovia.ble.report.LogEventType;

class ReconnectTask implements Runnable {
   final DeviceWorker worker;

   ReconnectTask(DeviceWorker worker) {
      this.worker = worker;
   }

   public void run() {
      String msg = "reconnect message >> " + this.worker.deviceId;
      this.worker.printLogMessage(this.worker.getSupperLogInfo(this.worker.logTag, msg, LogEventType.Operating_Msg, null, true));
      this.worker.onReconnect();
   }
}
