/*
 * Runnable that reports a WRITE_CHARACTERISTIC_TIMEOUT error for the worker's device and only then
 * calls the worker's onWriteTimeout.
 */
package com.calrovia.ble.gatt;

import com.calrovia.ble.core.event.GattEventDispatcher;
import com.calrovia.ble.core.event.model.GattErrorCode;

/**
 * 触发命令写 超时 这是一个定时器任务
 */
class WriteTimeoutTask implements Runnable {
   final DeviceWorker worker;

   WriteTimeoutTask(DeviceWorker worker) {
      this.worker = worker;
   }

   public void run() {
      GattEventDispatcher.getInstance().reportError(GattErrorCode.WRITE_CHARACTERISTIC_TIMEOUT, this.worker.deviceInfo, this.worker);
      this.worker.onWriteTimeout();
   }
}
