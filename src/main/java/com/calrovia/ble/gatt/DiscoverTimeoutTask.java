/*
 * Runnable run when service discovery takes too long. If the worker already reports
 * CONNECTED_SUCCESS, it only logs the late timeout. Otherwise it reports DISCOVER_SERVICE_TIMEOUT,
 * logs it, flags the timeout on the worker and takes the same onConnectTimeout path as a connect
 * timeout.
 */
package com.calrovia.ble.gatt;

import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.core.event.GattEventDispatcher;
import com.calrovia.ble.core.event.model.GattErrorCode;
import com.calrovia.ble.report.LogEventType;

class DiscoverTimeoutTask implements Runnable {
   final DeviceWorker worker;

   DiscoverTimeoutTask(DeviceWorker worker) {
      this.worker = worker;
   }

   public void run() {
      if(DeviceConnectState.CONNECTED_SUCCESS == this.worker.connectState) {
         this.worker.printLogMessage(this.worker.getSupperLogInfo(this.worker.deviceId, "unhandle discover services timeout...", LogEventType.Operating_Msg, null, true));
      } else {
         GattEventDispatcher.getInstance().reportError(GattErrorCode.DISCOVER_SERVICE_TIMEOUT, this.worker.deviceInfo, this.worker);
         String msg = "discover services timeout message >> " + this.worker.deviceId;
         this.worker.printLogMessage(this.worker.getSupperLogInfo(this.worker.logTag, msg, LogEventType.Operating_Msg, null, true));
         // This flag stays set until GattCallback.onCharacteristicChanged clears it on the next
         // non-empty notification.
         this.worker.serviceDiscoveryTimedOut = true;
         this.worker.onConnectTimeout();
      }

   }
}
