package com.calrovia.ble.gatt.info;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

/**
 * Gatt回调函数
 */
@SuppressLint("NewApi")
public abstract class BaseGattCallback extends BluetoothGattCallback {
    /**
     * 消息
     */
    public void onMessage(String message) {
    }

    /**
     * Gatt 消息
     */
    public void onGattMessage(BluetoothGatt gatt, String message) {
    }

    /**
     * 警告信息
     */
    public void onWarning(String message) {
    }

    /**
     * The connection asks its owner to connect again, for the given reason.
     */
    public void handleReconnect(String reason) {
    }
}
