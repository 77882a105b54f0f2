/*
 * Four device states: free, pairing, data upload, Wi-Fi password setting.
 */
package com.calrovia.ble.protocol;

enum DeviceStatus {
	FREE_STATUS,
    PAIR_DEVICE_STATUS,
    DATA_UPLOAD_STATUS,
    SET_DEVICE_WIFI_PASSWORD
}
