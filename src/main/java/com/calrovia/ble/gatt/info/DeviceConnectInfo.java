/*
 * Holds one device's connection inputs (the Bluetooth device, its GATT callback and its MAC
 * string) plus device information that can be set after construction. isInvalid tells a caller
 * whether the device and callback a connection needs are present.
 */
package com.calrovia.ble.gatt.info;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.text.TextUtils;

import com.calrovia.ble.bean.LsDeviceInfo;

public class DeviceConnectInfo {
    // 设备
    private BluetoothDevice device;
    // 回调函数
    private BluetoothGattCallback gattCallback;
    // 设备mac
    private String macAddress;
    // 设备信息
    private LsDeviceInfo deviceInfo;
    private int connectCount;

    // 设备或回调缺失时无效
    public boolean isInvalid() {
        if (device == null || TextUtils.isEmpty(device.getAddress())) {
            return true;
        }
        if (gattCallback == null) {
            return true;
        }
        return false;
    }

    public DeviceConnectInfo(String macAddress, BluetoothDevice mDevice,
                             BluetoothGattCallback gattCallback) {
        super();
        this.device = mDevice;
        this.gattCallback = gattCallback;
        this.macAddress = macAddress;
    }

    /**
     * The getters for the three constructor-set fields are synchronized on this object, while the
     * deviceInfo accessors are not.
     */
    public synchronized BluetoothDevice getDevice() {
        return device;
    }




    public synchronized BluetoothGattCallback getGattCallback() {
        return gattCallback;
    }




    public synchronized String getMacAddress() {
        return macAddress;
    }


    public LsDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(LsDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }



    @Override
    public String toString() {
        return "DeviceConnectInfo [macAddress=" + macAddress + ", device=" + device + ", gattCallback=" + gattCallback + ", mDevice=" + deviceInfo
                + ", connectCount=" + connectCount + "]";
    }


}
