/*
 * Android Handler bound to the given Looper that passes every message to the worker's
 * handleWorkerMessage, so messages run on that looper's thread.
 */
package com.calrovia.ble.gatt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class WorkerHandler extends Handler {
   final DeviceWorker worker;

   public WorkerHandler(DeviceWorker worker, Looper looper) {
      super(looper);
      this.worker = worker;
   }

   public void handleMessage(Message msg) {
      this.worker.handleWorkerMessage(msg);
   }
}
