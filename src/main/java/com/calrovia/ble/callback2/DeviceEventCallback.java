/*
 * Turns device-level BLE events into Messages on manager.handler, so the manager processes them on
 * that handler's thread rather than the caller's. Each event builds a payload, either the raw
 * object or a HandlerMessage, tags it with an arg1 code and uses arg2 for extra detail such as a
 * command value. A few events change manager state first: disconnects drop the MAC from
 * connections, bound protocols reset scanning and restart data sync, and user-info updates are
 * written to UserInfoManager before the message is posted. Six of the ten handlers are
 * synchronized on this callback; the data, characteristic, property and protocol-state handlers
 * are not.
 */
package com.calrovia.ble.callback2;

import android.os.Message;
import android.text.TextUtils;

import com.calrovia.ble.bean.BaseDeviceProperty;
import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProductUserInfoType;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.protocol.handler.ProtocolHandler;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.push.UserInfoManager;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.scan.DeviceScanner;

import java.util.UUID;

class DeviceEventCallback extends BleEventCallback {

    final DeviceManager manager;

    DeviceEventCallback(DeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public synchronized void onDeviceConnectStateChanged(String macAddress, DeviceConnectState connectState, ProtocolHandler handler) {
        // The MAC leaves connections right away, before the handler sees the DISCONNECTED message,
        // so later lookups already miss it; other states leave connections untouched.
        if (connectState == DeviceConnectState.DISCONNECTED) {
            manager.connections.remove(macAddress);
        }
        HandlerMessage handlerData = new HandlerMessage();
        handlerData.setConnectState(connectState);
        handlerData.setMacAddress(macAddress);
        handlerData.setProtocolHandler(handler);
        Message msg = manager.handler.obtainMessage();
        msg.arg1 = 5;
        msg.obj = handlerData;
        manager.handler.sendMessage(msg);
    }

    @Override
    public synchronized void onDeviceInfoReceived(LsDeviceInfo deviceInfo) {
        // A null device posts nothing.
        if (deviceInfo == null) {
            return;
        }
        Message msg = manager.handler.obtainMessage();
        msg.obj = deviceInfo;
        msg.arg1 = 7;
        manager.handler.sendMessage(msg);

    }

    @Override
    public void onDeviceDataReceived(LsDeviceInfo deviceInfo, Object data) {
        // Unlike most handlers, this posts even when data is null, and the device itself is not
        // put into the message.
        Message msg = manager.handler.obtainMessage();
        msg.obj = data;
        msg.arg1 = 17;
        manager.handler.sendMessage(msg);
    }

    @Override
    public synchronized void onPacketReceived(LsDeviceInfo deviceInfo, String data, PacketProfile commandType) {
        BleLogger.log(this, "Data Results: CommandType=" + commandType + "; sourceData=" + data, 3);
        // The device must be non-null and the data non-empty; otherwise the failure is both
        // reported through EventReporter and logged, and nothing is posted.
        if (deviceInfo != null && data != null && data.length() > 0) {
            HandlerMessage message = new HandlerMessage();
            message.setData(data);
            message.setLsDevice(deviceInfo);
            message.setPacketType(commandType);
            Message msg = manager.handler.obtainMessage();
            msg.obj = message;
            msg.arg1 = 2;
            // arg2 copies the command value of commandType, which must be non-null here or this
            // line throws.
            msg.arg2 = commandType.getCommndValue();
            manager.handler.sendMessage(msg);
        } else {
            String msg = "failed to return measure data,is null; device=" + deviceInfo + ";data=" + data;
            EventReporter.getInstance().report(null, LogEventType.Warning_Message, true, msg, null);
            BleLogger.log(this, msg, 1);
        }
    }

    @Override
    public void onCharacteristicChanged(LsDeviceInfo deviceInfo, String data, UUID serviceName, UUID characteristicName) {

        // The only handler in this class that checks manager.handler for null; empty data is
        // skipped too.
        if (deviceInfo == null || TextUtils.isEmpty(data) || manager.handler == null) {
            return;
        }

        HandlerMessage message = new HandlerMessage();
        message.setData(data);
        message.setLsDevice(deviceInfo);
        // Uses the same arg1 as onPacketReceived but marks the payload as real-time measure data,
        // while arg2 holds the UNKNOWN command value and the payload also carries the service and
        // characteristic UUIDs.
        message.setPacketType(PacketProfile.REAL_TIME_MEASURE_DATA);
        message.setServiceName(serviceName);
        message.setCharacteristicName(characteristicName);
        Message msg = manager.handler.obtainMessage();
        msg.obj = message;
        msg.arg1 = 2;
        msg.arg2 = PacketProfile.UNKNOWN.getCommndValue();
        manager.handler.sendMessage(msg);
    }

    @Override
    public synchronized void onCallerServiceStateChanged(String clientName, CallerServiceState state) {
        // arg2 becomes 1 only for UNAVAILABLE and 0 for every other state; the client name is the
        // payload.
        int unRunning = 0;
        if (state == CallerServiceState.UNAVAILABLE) {
            unRunning = 1;
        }
        Message msg = manager.handler.obtainMessage();
        msg.obj = clientName;
        msg.arg2 = unRunning;
        msg.arg1 = 4;
        manager.handler.sendMessage(msg);
    }

    @Override
    public synchronized void onUserInfoReceived(LsDeviceInfo deviceInfo, String value, ProductUserInfoType infoType) {
        if (deviceInfo == null) {
            final String msg = "failed to handle user info update result,is null...";
            manager.printLogMessage(manager.getGeneralLogInfo(null, msg, LogEventType.Warning_Message, null, true));
            return;
        }
        final String msg = "update device user info=" + infoType + "; success!";
        // The success log is written for every non-null device, with no check of the value, and
        // the UserInfoManager cache is updated before the message is posted.
        manager.printLogMessage(manager.getGeneralLogInfo(deviceInfo.getMacAddress(), msg, LogEventType.Push_Message, null, true));
        UserInfoManager.getInstance().updateUserInfo(infoType, deviceInfo.getMacAddress(), value);
        HandlerMessage message = new HandlerMessage();
        message.setLsDevice(deviceInfo);
        message.setUserInfoType(infoType);
        Message msgObj = manager.handler.obtainMessage();
        msgObj.obj = message;
        msgObj.arg1 = 12;
        manager.handler.sendMessage(msgObj);
    }

    @Override
    public synchronized void onProtocolBound(LsDeviceInfo deviceInfo, ProtocolHandler handler) {
        if (deviceInfo == null || deviceInfo.getMacAddress() == null) {
            String msg = "failed to restart data sync,no device:" + deviceInfo;
            manager.printLogMessage(manager.getGeneralLogInfo(null, msg, LogEventType.Warning_Message, null, true));
            return;
        }
        // startDataSync runs last, after the scan target, the broadcast ID and the session list
        // have been updated; a null device or MAC only logs a warning.
        DeviceScanner.getInstance().setScanTarget(deviceInfo.getMacAddress());
        manager.removeBroadcastId(deviceInfo.getBroadcastID());
        manager.sessions.remove(handler);
        manager.startDataSync(true);
    }

    @Override
    public void onDevicePropertyReceived(LsDeviceInfo deviceInfo, BaseDeviceProperty property, PacketProfile commandType) {

        // deviceInfo and property are passed on without null checks.
        HandlerMessage handlerData = new HandlerMessage();
        handlerData.setLsDevice(deviceInfo);
        handlerData.setData(property);
        handlerData.setPacketType(commandType);

        Message msg = manager.handler.obtainMessage();
        msg.arg1 = 16;
        msg.obj = handlerData;
        manager.handler.sendMessage(msg);
    }

    @Override
    public void onProtocolStateChanged(ProtocolHandler protocolHandler, boolean isIncomingCall) {
        // Only logs the result; no message is posted and protocolHandler is unused.
        manager.logInfo("incoming call message process result:" + isIncomingCall);
    }

}
