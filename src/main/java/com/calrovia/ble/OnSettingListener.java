package com.calrovia.ble;

/**
 * Told whether a setting written to a device took effect.
 */
public interface OnSettingListener {

	void onSuccess(String mac);

	void onFailure(int code);
}
