/*
 * Reacts to scanner events for the device manager: bound devices are posted to the manager's
 * handler, and each ready event picks at most one device to connect. onReady reads
 * manager.deviceMap, deviceList and connectType, and uses manager.isBroadcastIdHandled to skip
 * devices already dealt with. On a match it stops the shared DeviceScanner before calling
 * connectDevice.
 */
package com.calrovia.ble.callback2;

import android.os.Message;

import com.calrovia.ble.protocol.ProtocolFactory;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.scan.DeviceScanner;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class DeviceDiscoveryCallback extends BleEventCallback {

    final DeviceManager manager;

    DeviceDiscoveryCallback(DeviceManager manager) {
        this.manager = manager;
    }

    /**
     * Both arguments must be non-null, but the type ID is only checked and never passed on; the
     * device travels as msg.obj with arg1 set to 1.
     */
    @Override
    public synchronized void onDeviceBound(String lsDeviceTypeId, LsDeviceInfo deviceInfo) {
        if (lsDeviceTypeId != null && deviceInfo != null) {
            Message msg = manager.handler.obtainMessage();
            msg.arg1 = 1;
            msg.obj = deviceInfo;
            manager.handler.sendMessage(msg);
        }
    }

    @Override
    public synchronized void onReady() {
        if (manager.deviceMap == null || manager.deviceMap.size() == 0) {
            return;
        }
        if (ProtocolFactory.isEmpty(manager.deviceMap)) {
            return;
        }

        // Devices in deviceList come first: the first entry whose MAC address findDeviceByMac also
        // knows, and whose broadcast ID is not yet handled, is connected using the list entry
        // rather than the one that was found.
        List<LsDeviceInfo> targetList = manager.deviceList;
        LsDeviceInfo deviceInfo;
        if (targetList != null && targetList.size() > 0) {
            for (int i = 0; i < targetList.size(); i++) {
                deviceInfo = targetList.get(i);
                if (deviceInfo != null) {
                    String macAddress = deviceInfo.getMacAddress();
                    LsDeviceInfo newLsDevice = manager.findDeviceByMac(macAddress);
                    if (newLsDevice != null) {
                        if (manager.isBroadcastIdHandled(deviceInfo.getBroadcastID())) {
                            continue;
                        }
                        // Scanning stops before the connect, and the return ends the call, so one
                        // ready event yields at most one connection attempt.
                        DeviceScanner.getInstance().stopScan();
                        manager.connectDevice(deviceInfo, manager.connectType);
                        return;
                    }
                }
            }
        }

        // Only reached when no listed device qualified; falls back to the first deviceMap entry
        // that ProtocolFactory can resolve, in the map's iteration order.
        Iterator<Map.Entry<String, LsDeviceInfo>> iterator = manager.deviceMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, LsDeviceInfo> entry = iterator.next();
            deviceInfo = entry.getValue();
            if (ProtocolFactory.getInstance().isResolvable(deviceInfo)) {
                if (manager.isBroadcastIdHandled(deviceInfo.getBroadcastID())) {
                    continue;
                }
                DeviceScanner.getInstance().stopScan();
                manager.connectDevice(deviceInfo, manager.connectType);
                return;
            }
        }
    }
}
