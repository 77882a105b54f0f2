/*
 * Turns GATT events for a device-info session into steps of the session's workflow, reading and
 * writing the session's fields directly (workflow, feature, queues, protocolType, connected). Each
 * event that finishes a step calls nextWorkflow and then runWorkflow, so the session's own
 * ordering decides what follows service discovery, characteristic reads, indication setup and the
 * receive-auth or receive-init writes. Write completions on the A6 service also start the next
 * queued result and can arm a delayed resend, while notifications from that service go to the
 * session's protocol parser.
 */
package com.calrovia.ble.device.session;

import android.os.Message;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.gatt.GattEventListener;
import com.calrovia.ble.core.gatt.entity.GattCharacteristicInfo;
import com.calrovia.ble.device.log.BleLogReporter;
import com.calrovia.ble.device.log.BleLogger;
import com.calrovia.ble.device.log.category.LogCategory;
import com.calrovia.ble.protocol.BleUuids;
import com.calrovia.ble.protocol.ProtocolFactory;
import com.calrovia.ble.protocol.command.BleCommand;
import com.calrovia.ble.protocol.workflow.CommandType;
import com.calrovia.ble.utils.FirmwareUtils;
import com.calrovia.ble.utils.HexUtils;
import com.calrovia.ble.utils.UuidUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

class DeviceInfoCallback implements GattEventListener {
    final DeviceInfoSession session;

    DeviceInfoCallback(DeviceInfoSession session) {
        this.session = session;
    }

    @Override
    public void onValueWritten(UUID serviceId, UUID characteristicId, byte[] value) {
        String logContent = String.format("write complete workflow:%s,serice uuid:%s,characteristic " +
                "uuid:%s", session.workflow, UuidUtils.format(serviceId), UuidUtils.format(characteristicId));
        session.printLogMessage(session.getGeneralLogInfo(session.deviceId, logContent, LogCategory.Warning_Message, null, true));
        if (serviceId.equals(BleUuids.DEVICE_SERVICE_UUID_A6)) {
            // Because && binds tighter than ||, this advances only when the step is RECEIVE_AUTH
            // with authReady set, or RECEIVE_INIT with an initPacket present; in either step
            // without that flag or packet the workflow stays put and only a warning is logged.
            if (session.workflow == CommandType.RECEIVE_AUTH && session.authReady || session.workflow == CommandType.RECEIVE_INIT && session.initPacket != null) {
                session.workflow = session.nextWorkflow();
                session.runWorkflow(session.workflow);
            } else if (session.workflow == CommandType.RECEIVE_AUTH || session.workflow == CommandType.RECEIVE_INIT) {
                session.printLogMessage(session.getGeneralLogInfo(session.deviceId, "write complete slower than ACK", LogCategory.Warning_Message, null, true));
            }
            // A queued result is started only while nothing is executing, so results run one at a
            // time; the removed item is kept in operation as the current one.
            if (!session.isExecuting() && session.resultQueue != null && session.resultQueue.size() > 0) {
                session.operation = session.resultQueue.remove();
                session.execute(session.operation);
            }
            // Writes to the ACK characteristic never arm a resend; for other writes the resend
            // task is posted 3000 ms later only when the head of pendingQueue matches the written
            // bytes, and peek leaves that command queued.
            if (!characteristicId.equals(BleUuids.DEVICE_A6_WRITE_ACK_UUID)) {
                PendingCommand command = session.pendingQueue.peek();
                if (command != null && command.matches(value)) {
                    session.printLogMessage(session.getGeneralLogInfo(session.deviceId, "write command completed, 3s resend", LogCategory.Warning_Message, null, true));

                    session.handler.postDelayed(session.resendTask, 3000L);
                }
            }

        }
    }

    @Override
    public void onValueChanged(UUID serviceId, UUID characteristicId, byte[] value) {
        if (serviceId.equals(BleUuids.DEVICE_SERVICE_UUID_A6)) {
            session.protocol.onData(characteristicId, value);
        } else {
            session.printLogMessage(session.getGeneralLogInfo(session.deviceInfo.getMacAddress(), "service err, not parse data, uuid= " + serviceId, LogCategory.Warning_Message, null, true));
        }
    }

    @Override
    public void onValueRead(UUID serviceId, UUID characteristicId, byte[] value) {
        // The read timeout is cancelled for every read, including reads this method otherwise
        // ignores.
        session.cancelReadTimeout();
        if (BleUuids.DEVICE_SERVICE_UUID_A6.equals(serviceId) && BleUuids.DEVICE_A6_INFO_FEATURE_CHARACTERISTIC_UUID.equals(characteristicId)) {
            // feature is stored before the workflow advances, so the next step already sees it;
            // the log is written afterwards.
            session.feature = FirmwareUtils.parseFeature(value);
            session.runWorkflow(session.nextWorkflow());
            String content = "R<<feature<< " + HexUtils.toHexString(value) + ",feature=" + session.feature;
            session.printLogMessage(session.getGeneralLogInfo(session.deviceId, content, LogCategory.Read_Character, UuidUtils.format(characteristicId), true));
        } else if (BleUuids.DEVICE_SERVICE_UUID_A6.equals(serviceId) && BleUuids.DEVICE_A6_INFO_VOLTAGE_CHARACTERISTIC_UUID.equals(characteristicId)) {
            String logInfo = "R<<voltage<< " + HexUtils.toHexString(value);
            BleLogger.log(DeviceInfoCallback.this, logInfo, 2);
            BleLogReporter.getInstance().report(session.deviceId, LogCategory.Read_Response, true, logInfo, null);
            // A voltage read both runs a command built by the session and posts the raw bytes to
            // the session handler with arg1 set to 3.
            BleCommand command = session.createVoltageCommand();
            session.execute(command);
            Message msg = session.handler.obtainMessage();
            msg.arg1 = 3;
            msg.obj = value;
            session.handler.sendMessage(msg);
        }
    }

    @Override
    public void onServicesReady(List<UUID> serviceIds, Queue<GattCharacteristicInfo> taskQueue, Queue<GattCharacteristicInfo> descriptors) {
        session.descriptorQueue = descriptors;
        session.taskQueue = taskQueue;
        // pendingDescriptors is a new list copied from descriptors, so taking items from it leaves
        // descriptorQueue unchanged.
        session.pendingDescriptors = new LinkedList<>(descriptors);
        // The protocol type is chosen from the whole list of discovered service ids before the
        // first workflow step runs.
        session.protocolType = ProtocolFactory.getInstance().getProtocolType(serviceIds);
        session.runWorkflow(session.nextWorkflow());
    }

    @Override
    public void onConnectStateChanged(String address, DeviceConnectState status, int gattStatus, int newStatus) {
        // Every state is forwarded first; only DISCONNECTED also triggers the session's disconnect
        // handling.
        session.notifyConnectState(status);
        if (DeviceConnectState.DISCONNECTED == status) {
            session.handleDisconnect();
        }
    }

    @Override
    public void onCharacteristicStatus(CharacteristicStatus status, boolean success, UUID serviceId, UUID characteristicId) {
        if (CharacteristicStatus.READ_DONE == status) {
            String logContent = "Read device info complete, deviceInfo=" + session.deviceInfo;
            session.printLogMessage(session.getGeneralLogInfo(session.deviceInfo.getMacAddress(), logContent, LogCategory.Warning_Message, null, true));
            session.cancelReadTimeout();
            session.runWorkflow(session.nextWorkflow());
        } else if (CharacteristicStatus.ENABLE_DONE == status) {
            session.printLogMessage(session.getSupperLogInfo(session.deviceInfo.getMacAddress(), "enable character complete", LogCategory.Warning_Message, null, true));
            // connected is set on any ENABLE_DONE, but the workflow advances only if the session
            // is in the indicate-setup step; otherwise the mismatch is just logged.
            session.connected = true;
            if (session.workflow == CommandType.SET_INDICATE_FOR_CHARACTERISTICS) {
                session.runWorkflow(session.nextWorkflow());
            } else {
                String content = "currentWorkingflow err, Workingflow=" + session.workflow;
                session.printLogMessage(session.getSupperLogInfo(session.deviceInfo.getMacAddress(), content, LogCategory.Warning_Message, null, true));
            }
        } else {
            String content = "Characteristic Status err, Status= " + status;
            session.printLogMessage(session.getSupperLogInfo(session.deviceInfo.getMacAddress(), content, LogCategory.Warning_Message, null, true));
        }
    }

    @Override
    public void onFailure(String error) {
        // Any failure, whatever its error text, only schedules the connect timeout.
        session.scheduleConnectTimeout();
    }
}
