package com.calrovia.ble.bean.constant;

/**
 * What the SDK's manager is busy with; FREE when it takes a new job.
 */
public enum ManagerStatus {
	FREE,
	/** It pairs devices or writes their settings. */
	PAIRING
}
