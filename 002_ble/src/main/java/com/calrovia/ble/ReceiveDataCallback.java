package com.calrovia.ble;

import com.calrovia.ble.bean.constant.DataSyncingState;

/**
 * The app's receiver of what a device sends: here the progress of a history-data sync.
 */
public interface ReceiveDataCallback {

	/**
	 * The history sync of the device with this MAC address is at this state, with progress in
	 * percent (0 at START, 100 at END).
	 */
	void onHistoryDataNotify(String mac, DataSyncingState state, int progress);
}
