/*
 * Relays BLE pairing events from the device layer to the pairing manager. Most events are wrapped
 * in an Android Message and posted to the manager's handler, with arg1 as a numeric event code, so
 * they are processed on that handler's thread. Config results instead go straight to the device's
 * registered PairCallback. After a config result, the callback is dropped, the device protocol is
 * closed and the device leaves pairingDevices. The manager switches to FREE once no device remains
 * in pairingDevices.
 */
package com.calrovia.ble.config;

import android.os.Bundle;
import android.os.Message;

import com.calrovia.ble.PairCallback;
import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.DeviceConfigState;
import com.calrovia.ble.bean.constant.ManagerStatus;
import com.calrovia.ble.bean.constant.OperationCommand;
import com.calrovia.ble.bean.constant.ProductUserInfoType;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.push.UserInfoManager;
import com.calrovia.ble.device.protocol.DeviceProtocol;

import java.util.List;

class PairingCallbackHandler extends BleEventCallback {
    /**
     * Manager whose handler, callback registry and pairingDevices map every method here reads or
     * changes; it is fixed at construction.
     */
    final PairingManager manager;

    PairingCallbackHandler(PairingManager pairingManager) {
        manager = pairingManager;
    }

    @Override
    public void onDeviceListReceived(String macAddress, List deviceList) {
        // The list is paired with the sender's MAC so the handler knows which device it came from;
        // arg1 9 tags the event.
        HandlerMessage handlerMessage = new HandlerMessage();
        handlerMessage.setMacAddress(macAddress);
        handlerMessage.setData(deviceList);
        Message msg = manager.handler.obtainMessage();
        msg.obj = handlerMessage;
        msg.arg1 = 9;
        manager.handler.sendMessage(msg);
    }

    @Override
    public void onDeviceCodeReceived(LsDeviceInfo deviceInfo, int type) {
        // For the blood pressure start protocol, the broadcast ID is taken from the MAC with the
        // colons stripped, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF". A null MAC leaves the
        // broadcast ID as it was.
        if (deviceInfo != null
                && ProtocolType.BLOOD_PRESSURE_COMMAND_START_PROTOCOL.toString().equalsIgnoreCase(deviceInfo.getProtocolType())) {
            if (deviceInfo.getMacAddress() != null) {
                deviceInfo.setBroadcastID(deviceInfo.getMacAddress().replace(":", ""));
            }
        }
        // The message is posted even when deviceInfo is null, with arg2 carrying the caller's type
        // unchanged.
        Message msg = manager.handler.obtainMessage();
        msg.obj = deviceInfo;
        msg.arg1 = 8;
        msg.arg2 = type;
        manager.handler.sendMessage(msg);
    }

    @Override
    public void onDeviceStatusReceived(LsDeviceInfo deviceInfo, int status) {
        Message msg = manager.handler.obtainMessage();
        msg.obj = deviceInfo;
        msg.arg1 = 22;
        msg.arg2 = status;
        manager.handler.sendMessage(msg);
    }

    @Override
    public void onOperationCommandReceived(String macAddress, OperationCommand command) {
        Message msg = manager.handler.obtainMessage();
        // Unlike the other events, this one travels in a Bundle rather than in obj; the handler
        // side reads the keys "deviceMac" and "pairingMode", the latter holding the command's
        // numeric value.
        Bundle bundle = new Bundle();
        bundle.putString("deviceMac", macAddress);
        bundle.putInt("pairingMode", command.getValue());
        msg.setData(bundle);
        msg.arg1 = 20;
        manager.handler.sendMessage(msg);
    }

    @Override
    public void onAddressReceived(String readAddress) {
        Message msg = manager.handler.obtainMessage();
        msg.obj = readAddress;
        msg.arg1 = 21;
        manager.handler.sendMessage(msg);
    }

    @Override
    public void onDeviceDisconnected(final String macAddress) {
        Message msg = manager.handler.obtainMessage();
        msg.obj = macAddress;
        msg.arg1 = 23;
        manager.handler.sendMessage(msg);
    }

    @Override
    public void onUserInfoReceived(LsDeviceInfo deviceInfo, final String uniCode, final ProductUserInfoType type) {
        // A null device only logs a warning, and no message reaches the handler.
        if (deviceInfo == null) {
            manager.printLogMessage(manager.getGeneralLogInfo(null, "failed to handle user info update result,is null...", LogEventType.Warning_Message, null, true));
            return;
        }
        String infoMessage = "update device user info=" + type + " in pairing mode; success!";
        manager.printLogMessage(manager.getGeneralLogInfo(deviceInfo.getMacAddress(), infoMessage, LogEventType.Push_Message, null, true));
        HandlerMessage handlerMessage = new HandlerMessage();
        handlerMessage.setLsDevice(deviceInfo);
        handlerMessage.setUserInfoType(type);
        // The shared user-info type is updated before the message is queued, so the handler
        // already sees the new type when it runs.
        UserInfoManager.getInstance().updateUserInfoType(type);
        Message msg = manager.handler.obtainMessage();
        msg.obj = handlerMessage;
        msg.arg1 = 12;
        manager.handler.sendMessage(msg);
    }

    @Override
    public void onDeviceConfigInfoReceived(String mac, DeviceConfigInfoType type, int statusCode) {
        PairCallback pairCallback = manager.getCallback(mac);
        if (pairCallback != null) {
            if (DeviceConfigInfoType.CLEAR_USER_RECORDS == type) {
                pairCallback.onClearUserRecordsStateChange(mac, statusCode);
            } else if (DeviceConfigInfoType.UPDATE_DEVICE_UNIT == type) {
                pairCallback.onDeviceUnitUpdateStateChange(mac, statusCode);
            }
            // The callback is removed even when the type matched neither branch, so a registered
            // callback gets at most one config result.
            manager.removeCallback(mac);
            DeviceProtocol deviceProtocol = manager.findDeviceProtocol(mac);
            if (deviceProtocol != null) {
                deviceProtocol.close();
                // Here the device leaves pairingDevices only if a protocol was found for it.
                manager.pairingDevices.remove(mac);
            }
        } else {
            manager.printLogMessage(manager.getPrintLogInfo("failed to return paired results,is null...", 1));
        }
        // This check runs in both branches, so a result with no registered callback can still
        // return the manager to FREE.
        if (manager.pairingDevices == null || manager.pairingDevices.size() == 0) {
            manager.changeManagerStatus(ManagerStatus.FREE, "on paired results");
        }
    }

    @Override
    public void onDeviceConfigStateChanged(LsDeviceInfo deviceInfo, DeviceConfigState configState, int errorCode) {
        if (deviceInfo == null) {
            manager.printLogMessage(manager.getGeneralLogInfo(null, "failed to callback device config results....", LogEventType.Warning_Message, null, true));
            return;
        }
        PairCallback pairCallback = manager.getCallback(deviceInfo.getMacAddress());
        // A missing callback is only logged; the cleanup below still runs for this MAC.
        if (pairCallback == null) {
            manager.printLogMessage(manager.getPrintLogInfo("failed to callback config results,is null...", 1));
        }
        boolean success = (configState == DeviceConfigState.CONFIG_SUCCESS);
        if (pairCallback != null) {
            pairCallback.onWifiPasswordConfigResults(deviceInfo, success, errorCode);
        }
        // Cleanup order matches onDeviceConfigInfoReceived: drop the callback, close the protocol,
        // then update pairingDevices.
        manager.removeCallback(deviceInfo.getMacAddress());
        DeviceProtocol deviceProtocol = manager.findDeviceProtocol(deviceInfo.getMacAddress());
        if (deviceProtocol != null) {
            deviceProtocol.close();
        }
        // Unlike onDeviceConfigInfoReceived, the device is removed from pairingDevices whether or
        // not a protocol was found.
        manager.pairingDevices.remove(deviceInfo.getMacAddress());
        if (manager.pairingDevices == null || manager.pairingDevices.size() == 0) {
            manager.changeManagerStatus(ManagerStatus.FREE, "on paired results");
        }
    }

}
