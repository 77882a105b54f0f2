package com.calrovia.ble.bean.constant;

/**
 * What the SDK's scanner looks for.
 */
public enum ScanMode {
	/** The devices the app bound, to sync their data. */
	SCAN_FOR_DATA,
	/** A device restarted in its upgrade mode. */
	SCAN_FOR_UPGRADE
}
