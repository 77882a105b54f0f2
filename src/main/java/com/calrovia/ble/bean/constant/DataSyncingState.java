package com.calrovia.ble.bean.constant;

/**
 * The state of a history-data sync: started, records coming in, ended.
 */
public enum DataSyncingState {
	START,
	SYNCING,
	END
}
