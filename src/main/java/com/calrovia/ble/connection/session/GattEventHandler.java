/*
 * Receives GATT callbacks for an A6DeviceSession and turns them into steps of its connection
 * workflow, reading and writing the session's fields directly. Service discovery picks the
 * protocol type and advances. A characteristic enable or a device-info read advances only from its
 * matching step. A write completion advances past RECEIVE_AUTH or RECEIVE_INIT once the matching
 * packet has been handled. It then feeds the written bytes to the head DataPackage so a resend can
 * be scheduled.
 */
package com.calrovia.ble.connection.session;

import android.os.Message;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.config2.GattUuids;
import com.calrovia.ble.protocol.ProtocolFactory;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.protocol.worker.ConnectStateListener;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.gatt.info.GattServiceInfo;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.util.profile.ProfileParser;
import com.calrovia.ble.sleep.UuidFormatter;

import java.util.UUID;

class GattEventHandler extends ConnectStateListener {

    /**
     * Session shared with PacketHandler and ResendTask; every callback here changes its state or
     * queue.
     */
    final A6DeviceSession workflow;

    GattEventHandler(A6DeviceSession workflow) {
        this.workflow = workflow;
    }

    @Override
    public void onDeviceReady(String deviceMac) {
        workflow.resetConnection();
    }

    @Override
    public void onConnectStateChanged(String deviceMac, DeviceConnectState connectStatus) {
        workflow.notifyConnectState(connectStatus);
        // Listeners are told about the disconnect before the reconnect starts.
        if (DeviceConnectState.DISCONNECTED == connectStatus) {
            workflow.reconnectDevice();
        }
    }

    @Override
    public void onServicesDiscovered(GattServiceInfo gattServices) {
        // 依据设备提供的服务进行分析，取得后续通讯的协议类型
        workflow.protocolType = ProtocolFactory.getInstance().resolveProtocolType(gattServices.getGattServices());
        workflow.handleWorkflowState(workflow.nextStep());
    }

    @Override
    public void onDataReceived(UUID serviceUUID, UUID characterUUID, byte[] byteValue,
                               CharacteristicWriteType writeType) {

        String infoMessage = "write complete workflow:" + workflow.currentStep + ",serice uuid:" +
                UuidFormatter.format(serviceUUID) + ",characteristic uuid:"
                + UuidFormatter.format(characterUUID);
        workflow.printLogMessage(workflow.getGeneralLogInfo(workflow.macAddress, infoMessage,
                LogEventType.Warning_Message, null, true));
        // 写入响应
        if ((workflow.currentStep == ConnectStep.RECEIVE_AUTH && workflow.authenticated)
                || (workflow.currentStep == ConnectStep.RECEIVE_INIT && workflow.initConfig != null)) {
            // Advances only when the write completes after the login packet has set authenticated
            // or after the init packet has set initConfig. At those two steps, a completion that
            // arrives before the packet is only logged and does not advance.
            workflow.currentStep = workflow.nextStep();
            workflow.handleWorkflowState(workflow.currentStep);
        } else if (workflow.currentStep == ConnectStep.RECEIVE_AUTH
                || workflow.currentStep == ConnectStep.RECEIVE_INIT) {
            workflow.printLogMessage(workflow.getGeneralLogInfo(workflow.macAddress, "write complete slower than ACK",
                    LogEventType.Warning_Message, null, true));
        }


        // Runs for every write completion, whichever branch was taken above.
        workflow.sendNext();
        // 写入控制命令后，没有收到有效的control 通道响应，进行重传
        if (!characterUUID.equals(GattUuids.DEVICE_A6_WRITE_ACK_UUID)) {
            // The head is only peeked, so it stays queued until a successful ACK polls it. Writes
            // to the ACK characteristic are excluded, so only command writes count toward a
            // package's chunks.
            DataPackage dc = (DataPackage) workflow.commandQueue.peek();
            if (dc != null) {
                boolean completed = dc.addReceivedChunk(byteValue);
                if (completed) {
                    workflow.printLogMessage(workflow.getGeneralLogInfo(workflow.macAddress, "write command completed, 3s resend",
                            LogEventType.Warning_Message, null, true));
                    // Three seconds after all chunks of the head command are confirmed written,
                    // ResendTask sends it again; incoming ACK, init and setting packets call
                    // cancelResend.
                    workflow.handler.postDelayed(workflow.resendTask, 3 * 1000);
                }
            }
        }
    }

    /**
     * 描述特征接收处理
     */
    @Override
    public void onCharacteristicStatus(CharacteristicStatus characteristicStatus, boolean enabled, UUID serviceUUID, UUID characterUUID) {

        // READ_DONE advances the workflow only during READ_DEVICE_INFO; at other steps it falls
        // through to the next branches.
        if (CharacteristicStatus.READ_DONE == characteristicStatus
                && ConnectStep.READ_DEVICE_INFO == workflow.currentStep) {
            String message = "Read device info complete, deviceInfo=" + workflow.deviceInfo;
            workflow.printLogMessage(workflow.getGeneralLogInfo(workflow.deviceInfo.getMacAddress(), message,
                    LogEventType.Warning_Message, null, true));
            workflow.handleWorkflowState(workflow.nextStep());
        } else if (CharacteristicStatus.ENABLE_DONE == characteristicStatus) { // 描述符开启成功
            workflow.printLogMessage(workflow.getSupperLogInfo(workflow.deviceInfo.getMacAddress(),
                    "enable character complete", LogEventType.Warning_Message, null, true));
            // The flag is set even when the step does not match, in which case the mismatch is
            // only logged.
            workflow.characteristicsEnabled = true;
            if (workflow.currentStep == ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS) {
                workflow.handleWorkflowState(workflow.nextStep());
            } else {
                String message = "currentWorkingflow err, Workingflow=" + workflow.currentStep;
                workflow.printLogMessage(workflow.getSupperLogInfo(workflow.deviceInfo.getMacAddress(), message,
                        LogEventType.Warning_Message, null, true));
            }
        } else {
            // Any other status simply pushes the next queued operation.
            workflow.sendNext();
        }
    }

    @Override
    public void onDeviceInfoRead(UUID serviceUUID, UUID characterUUID, byte[] byteValue) {
        if (GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUUID)) {

            // Device-information-service reads are stored and the next read is sent without
            // changing step. A feature read advances the workflow, and a voltage read is passed on
            // to the handler.
            workflow.handleDeviceInfo(serviceUUID, characterUUID, byteValue);
            workflow.sendNext();

        } else if (GattUuids.DEVICE_A6_INFO_FEATURE_CHARACTERISTIC_UUID.equals(characterUUID)) {

            // The feature must be parsed before advancing, since the next step can depend on it.
            workflow.deviceFeature = ProfileParser.parseFeature(byteValue);
            String message = "R<<feature<< " + ByteFormatter.toHexString(byteValue) + ",feature=" + workflow.deviceFeature;
            workflow.printLogMessage(workflow.getGeneralLogInfo(workflow.macAddress, message, LogEventType.Read_Character
                    , UuidFormatter.format(characterUUID), true));

            workflow.handleWorkflowState(workflow.nextStep());

        } else if (GattUuids.DEVICE_A6_INFO_VOLTAGE_CHARACTERISTIC_UUID.equals(characterUUID)) {

            String message = "R<<voltage<< " + ByteFormatter.toHexString(byteValue);
            BleLogger.log(this, message, 2);
            EventReporter.getInstance().report(workflow.macAddress, LogEventType.Read_Character, true, message, null);

            workflow.sendNext();

            Message msg = workflow.handler.obtainMessage();
            // arg1 tags the message for the handler: 3 for voltage bytes, while PacketHandler uses
            // 1 for measurement and 4 for user info.
            msg.arg1 = 3;
            msg.obj = byteValue;
            workflow.handler.sendMessage(msg);

        }
    }

    @Override
    public void onNotifyData(UUID serviceUUID, UUID characterUUID, byte[] data) {
        // Notifications go to the session's parser, which decodes them into packets.
        workflow.parser.handlePacket(characterUUID, data);
    }

}
