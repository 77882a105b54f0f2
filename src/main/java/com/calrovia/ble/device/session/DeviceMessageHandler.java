/*
 * Runs on the looper passed in and routes session messages to the DeviceManager, choosing the
 * action from msg.arg1 and casting msg.obj to the type that branch expects. Some codes go to
 * manager dispatch methods, others straight to the manager's callback, and connect-state messages
 * may also stop dispatch depending on the worker type and reported state.
 */
package com.calrovia.ble.device.session;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.callback2.DeviceManager;
import com.calrovia.ble.connection.session.PedometerConnection;
import com.calrovia.ble.connection.session.ProtocolConnection;
import com.calrovia.ble.protocol.handler.ProtocolHandler;
import com.calrovia.ble.report.LogEventType;

public class DeviceMessageHandler extends Handler {
    final DeviceManager manager;

    public DeviceMessageHandler(DeviceManager deviceManager, Looper looper) {
        super(looper);
        this.manager = deviceManager;
    }

    @Override
    public void handleMessage(Message msg) {
        // Every branch casts or reads msg.obj, so a missing message or payload is logged and
        // dropped before any code is checked.
        if (msg == null || msg.obj == null) {
            String logContent = String.format("faield to callback measure data,obj is null...; msg=%s; " + "data callback=%s", msg, manager.callback);
            manager.printLogMessage(manager.getGeneralLogInfo(null, logContent, LogEventType.Warning_Message, null, false));
            return;

        }
        // The branches for 7, 12, 4 and 16 also need a non-null callback; when it is null the
        // chain matches no later code and the message is ignored.
        if (1 == msg.arg1) {
            LsDeviceInfo deviceInfo = (LsDeviceInfo) msg.obj;
            manager.dispatchDeviceInfo(deviceInfo);
        } else if (2 == msg.arg1) {
            HandlerMessage data = (HandlerMessage) msg.obj;
            manager.dispatchMessage(data);
        } else if (5 == msg.arg1) {
            HandlerMessage infoData = (HandlerMessage) msg.obj;
            manager.dispatchConnectState(infoData.getMacAddress(), infoData.getConnectState(), infoData.getProtocolHandler());
            // dispatch device close event
            if (infoData.getProtocolHandler() != null) {
                ProtocolHandler work = infoData.getProtocolHandler();
                // Stop is dispatched for every worker except a PedometerConnection (a data
                // session, which reconnects itself) until it is connected, and except a
                // ProtocolConnection (the A2/A3 session, whose sync end restarts the scan) that
                // reports DISCONNECTED.
                if (!(work instanceof PedometerConnection) || DeviceConnectState.CONNECTED_SUCCESS == infoData.getConnectState()) {
                    // For example, a ProtocolConnection reporting CONNECTED_SUCCESS passes both
                    // checks and stops dispatch, while a PedometerConnection reporting
                    // DISCONNECTED fails the first check and does not.
                    if (!(work instanceof ProtocolConnection && DeviceConnectState.DISCONNECTED == infoData.getConnectState())) {
                        manager.dispatchStop(false);
                    }
                }
            }

        } else if (7 == msg.arg1 && null != manager.callback) {
            LsDeviceInfo deviceInfo = (LsDeviceInfo) msg.obj;
            manager.callback.onReceiveDeviceInfo(deviceInfo);
        } else if (12 == msg.arg1 && null != manager.callback) {
            HandlerMessage message = (HandlerMessage) msg.obj;
            // Without an LsDevice in the message, no setting-success callback is made.
            if (message.getLsDevice() != null) {
                LsDeviceInfo deviceInfo = message.getLsDevice();
                manager.callback.onDeviceConfigInfoSettingSuccess(deviceInfo.getMacAddress(), deviceInfo.getDeviceId(), message.getUserInfoType());
            }

        } else if (4 == msg.arg1 && null != manager.callback) {
            String mac = (String) msg.obj;
            // arg2 of 0 maps to AVAILABLE; any other value, such as 1 or -1, maps to UNAVAILABLE.
            if (msg.arg2 == 0) {
                manager.callback.onCallerServiceStateChange(mac, CallerServiceState.AVAILABLE);
            } else {
                manager.callback.onCallerServiceStateChange(mac, CallerServiceState.UNAVAILABLE);
            }
        } else if (15 == msg.arg1) {
            String mac = (String) msg.obj;
            manager.removeDevice(mac);
        } else if (16 == msg.arg1 && null != manager.callback) {
            HandlerMessage msgInfo = (HandlerMessage) msg.obj;
            PacketProfile currentPacketType = msgInfo.getPacketType();
            // Only the A3 user-info packet type is cast to WeightUserInfo; every other packet type
            // is passed on with its data, its type and its source data.
            if (PacketProfile.A3_PRODUCT_USER_INFO == currentPacketType) {
                WeightUserInfo userInfo = (WeightUserInfo) msgInfo.getData();
                manager.callback.onReceiveUserInfo(userInfo);
            } else {
                manager.callback.onWeightScaleInfoUpdate(msgInfo.getData(), currentPacketType, msgInfo.getSrcData());
            }
        } else if (17 == msg.arg1) {
            // msg.obj is handed over uncast; an arg1 code matching no branch does nothing.
            manager.dispatchResult(msg.obj);
        }

    }
}
