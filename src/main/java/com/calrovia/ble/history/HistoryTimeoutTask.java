/*
 * Runnable posted on the manager's Handler that ends a sync once a device's history packets stop
 * arriving. When it runs, it removes its own entry from the manager's pending map and asks the
 * manager to report END at 100. notifySyncState passes that on only if the device is in START or
 * SYNCING.
 */
package com.calrovia.ble.history;

import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.bean.constant.DataSyncingState;

class HistoryTimeoutTask  implements Runnable{
    final HistorySyncManager owner;
	  private String broadcastId ;
	   private ReceiveDataCallback callback ;
  	 public HistoryTimeoutTask(HistorySyncManager owner,String broadcastId, ReceiveDataCallback callback){
  		 this.owner = owner ;
  		 this.broadcastId = broadcastId  ;
  		this.callback = callback;
  	 }
      @Override
      public void run() {
     	 // The entry may already be gone if cancelTimeout ran first, so it is removed only when
     	 // present.
     	 HistoryTimeoutTask task = (HistoryTimeoutTask) owner.pendingTimeouts.get(broadcastId);
     	 if(task!=null){
     		owner.pendingTimeouts.remove(broadcastId) ;
     	 }
     	owner.notifySyncState(this.callback,broadcastId, DataSyncingState.END,100);
      }
  }
