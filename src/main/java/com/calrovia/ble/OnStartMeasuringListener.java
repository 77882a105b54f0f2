package com.calrovia.ble;

/**
 * Hears whether a blood-pressure monitor took the phone's command to start measuring.
 */
public interface OnStartMeasuringListener {

	void onStartMeasuringResults(String macAddress, boolean success);
}
