/*
 * Runs on the worker's handler thread when the posted read timeout expires, unless
 * cancelReadTimeout or cancelCallbacks removes it first.
 */
package com.calrovia.ble.gatt;

import com.calrovia.ble.core.event.GattEventDispatcher;
import com.calrovia.ble.core.event.model.GattErrorCode;
import com.calrovia.ble.report.LogEventType;

/**
 * A read timeout stops the worker through onWorkerStop instead of retrying the read.
 */
class ReadTimeoutTask implements Runnable {
   /**
    * The task reads the worker's fields only when it runs. It is built in the worker's constructor
    * before deviceId is set, so it sees the later values.
    */
   final DeviceWorker worker;

   ReadTimeoutTask(DeviceWorker worker) {
      this.worker = worker;
   }

   public void run() {
      GattEventDispatcher.getInstance().reportError(GattErrorCode.READ_CHARACTERISTIC_TIMEOUT, this.worker.deviceInfo, this.worker);
      String msg = "read characteristic timeout message >> " + this.worker.deviceId;
      this.worker.printLogMessage(this.worker.getSupperLogInfo(this.worker.logTag, msg, LogEventType.Operating_Msg, null, true));
      this.worker.onWorkerStop();
   }
}
