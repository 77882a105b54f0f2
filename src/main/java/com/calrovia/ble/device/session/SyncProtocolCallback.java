/*
 * Handles GATT events for a sync session: notifications are sorted by their first byte into push
 * data, user info or measurement frames, service discovery picks the protocol type from the first
 * service and starts the workflow, and characteristic status events move the workflow on.
 * Disconnects either close and release a busy session, end a session that was processing uploaded
 * results, or reset it to FREE and post a reconnect after five seconds. All state lives in the
 * shared DeviceSession, which this class reads and writes directly.
 */
package com.calrovia.ble.device.session;

import android.os.Message;

import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.gatt.GattEventListener;
import com.calrovia.ble.core.gatt.entity.GattCharacteristicInfo;
import com.calrovia.ble.device.ConnectStatus;
import com.calrovia.ble.device.log.BleLogReporter;
import com.calrovia.ble.device.log.BleLogger;
import com.calrovia.ble.device.log.category.LogCategory;
import com.calrovia.ble.protocol.workflow.CommandType;
import com.calrovia.ble.utils.DeviceSnUtils;
import com.calrovia.ble.utils.FirmwareUtils;
import com.calrovia.ble.utils.HexUtils;

import java.util.List;
import java.util.Queue;
import java.util.UUID;

class SyncProtocolCallback implements GattEventListener {
    final DeviceSession session;

    SyncProtocolCallback(DeviceSession session) {
        this.session = session;
    }

    @Override
    public void onValueWritten(UUID serviceId, UUID characteristicId, byte[] value) {
        // Every write completion is passed on, whatever its service or characteristic.
        session.onWriteCompleted();
    }

    @Override
    public void onValueChanged(UUID serviceId, UUID characteristicId, byte[] value) {
        // value must hold at least one byte, since its first byte selects the branch.
        if (value[0] == (byte) 0xA1) {
            BleLogger.log(SyncProtocolCallback.this, "receive push data(0xa1) random—" + HexUtils.toHexString(value), 3);
            session.handlePushData(value);
        } else if (value[0] == (byte) 0xc0) {//用戶信息
            BleLogger.log(SyncProtocolCallback.this, "receive push data(0xc0) user info—" + HexUtils.toHexString(value), 3);

            // The parsed user info goes straight to the callback, tagged as A3 user info, and is
            // skipped when no callback is set.
            WeightUserInfo userInfo = DeviceSnUtils.parseUserInfo(value);
            if (session.getCallback() != null) {
                session.getCallback().onProtocolData(session.deviceInfo, userInfo, PacketProfile.A3_PRODUCT_USER_INFO);
            }
        } else {
            BleLogger.log(SyncProtocolCallback.this, "measurement data is being uploaded.", 3);

            // Any other first byte is wrapped with its characteristic id and posted to the session
            // handler with arg1 2 instead of being handled here.
            HandlerMessage message = new HandlerMessage();
            message.setCharacteristicName(characteristicId);
            message.setData(value);
            Message msg = session.handler.obtainMessage();
            msg.arg1 = 2;
            msg.obj = message;
            session.handler.sendMessage(msg);
        }
    }

    @Override
    public void onValueRead(UUID serviceId, UUID characteristicId, byte[] value) {
        // not used
    }

    @Override
    public void onServicesReady(List<UUID> serviceIds, Queue<GattCharacteristicInfo> taskQueue, Queue<GattCharacteristicInfo> descriptors) {
        for (GattCharacteristicInfo characteristicInfo : taskQueue) {
            BleLogger.log(SyncProtocolCallback.this, "source notify characteristic :" + characteristicInfo.toString(), 3);
        }
        session.taskQueue = taskQueue;
        session.descriptorQueue = descriptors;

        // Only the first discovered service id decides the protocol, so serviceIds must not be
        // empty.
        session.serviceUuid = serviceIds.get(0);
        session.protocolType = FirmwareUtils.getProtocolType(session.serviceUuid);
        if (session.protocolType != null) {
            session.deviceInfo.setProtocolType(session.protocolType.toString());
            session.notifyConnectState(DeviceConnectState.CONNECTED_SUCCESS);
            BleLogger.log(SyncProtocolCallback.this, "current discovered service-" + session.serviceUuid + " ;protocol type-" + session.protocolType, 3);
            session.runWorkflow(session.nextWorkflow());
        } else {
            // An unrecognised service ends the session with CANCEL, and no workflow step runs.
            BleLogger.log(SyncProtocolCallback.this, "Error,failed to get device protocol..." + serviceIds.toString(), 1);
            session.closeSession(DisconnectStatus.CANCEL);
        }
    }

    @Override
    public void onConnectStateChanged(String address, DeviceConnectState state, int gattStatus, int newState) {
        session.notifyConnectState(state);
        if (DeviceConnectState.DISCONNECTED == state) {
            // A busy session is closed and released rather than reconnected.
            if (session.isBusy()) {
                session.closeSession(DisconnectStatus.REQUEST);
                session.release();
            } else {
                // Reconnection is only attempted while a handlerThread exists; otherwise the
                // disconnect is only passed on through notifyConnectState.
                if (session.handlerThread != null) {
                    /**
                     * reconnect device
                     */
                    BleLogReporter.getInstance().report(session.deviceId, LogCategory.Abnormal_Disconnect, true, session.getLogContent(), null);
                    session.cancelReconnect();
                    // A drop during the start-measure step of an A3_3 device posts arg1 1 with
                    // true to the handler before deciding whether to reconnect.
                    if (ProtocolType.A3_3 == session.protocolType && session.workflow == CommandType.WRITE_START_MEASURE_COMMAND_TO_DEVICE) {
                        Message msg = session.handler.obtainMessage();
                        msg.arg1 = 1;
                        msg.obj = true;
                        session.handler.sendMessage(msg);
                    }
                    // A disconnect while processing uploaded results is treated as the end of the
                    // session: it is closed, released and reported complete, with no reconnect.
                    if (CommandType.PROCESSING_UPLOADED_RESULTS == session.workflow) {
                        session.closeSession(DisconnectStatus.REQUEST);
                        session.release();
                        session.getCallback().onSessionComplete(session.deviceInfo, session);
                        return;
                    }
                    // state is reset to FREE before reconnectTask is posted 5000 ms later.
                    session.state = ConnectStatus.FREE;
                    session.handler.postDelayed(session.reconnectTask, 5000L);
                }
            }
        }
    }

    @Override
    public void onCharacteristicStatus(CharacteristicStatus status, boolean success, UUID serviceId, UUID characteristicId) {
        if (CharacteristicStatus.READ_DONE == status) {
            // onDeviceReady fires only while SYNCING with a callback set, but the workflow
            // advances on every READ_DONE.
            if (ConnectStatus.SYNCING == session.state && session.getCallback() != null) {
                session.getCallback().onDeviceReady(session.deviceInfo);
            }
            // execute task
            session.runWorkflow(session.nextWorkflow());
        } else if (CharacteristicStatus.ENABLE_DONE == status) {
            // connected is set before the session handles ENABLE_DONE; statuses other than
            // READ_DONE and ENABLE_DONE are ignored.
            session.connected = true;
            session.handleCharacteristicStatus(status);
        }
    }

    @Override
    public void onFailure(String error) {
        // The error text is not used; any failure schedules the connect timeout.
        session.scheduleConnectTimeout();
    }

}
