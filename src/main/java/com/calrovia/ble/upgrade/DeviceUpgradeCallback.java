/*
 * Drives a DeviceUpgradeProcess from GATT events. On service discovery the protocol type is
 * resolved. For UPGRADE the next workflow step runs at once; for any other known type the "FEC8"
 * characteristics are disabled first, and aborted makes the following DISABLE_DONE advance the
 * workflow. DFU notifications are decoded by their first two bytes to advance steps, set
 * fileDataFinished or frameAckPending, and rerun frame sending. Writes on the DFU service go to
 * handleWriteResponse, and writes on PEDOMETER_SERVICE_UUID_WECHAT release the next queued
 * response packet. measureHandler holds the step being waited on, and several handlers run it only
 * when it equals the step their event completes.
 */
package com.calrovia.ble.upgrade;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.gatt.GattEventListener;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.protocol.ProtocolFactory;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.protocol.packet.BleCommand;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * 设备升级状态回调
 */
class DeviceUpgradeCallback implements GattEventListener {
    /**
     * Process whose workflow state these handlers read and change.
     */
    final DeviceUpgradeProcess upgrader;

    DeviceUpgradeCallback(final DeviceUpgradeProcess upgrader) {
        this.upgrader = upgrader;
    }

    @Override
    public void onFailure(String msg) {

    }

    /**
     * 接收到连接状态改变
     */
    @Override
    public void onConnectStateChanged(String mac, DeviceConnectState state, int oldStateCode, int newStateCode) {
        upgrader.setConnectState(state);
        if (DeviceConnectState.DISCONNECTED == state) {
            // A requested disconnect closes with REQUEST status and releases the process. An
            // unrequested one goes to handleDisconnect only while the handler thread exists.
            if (upgrader.isDisconnectRequested()) {
                upgrader.disconnectWithStatus(DisconnectStatus.REQUEST);
                upgrader.release();
            } else {
                if (upgrader.handlerThread != null) upgrader.handleDisconnect();
            }
        }
    }

    /**
     * 接收到服务列表
     */
    @Override
    public void onServicesReady(List services, Queue enableCharacteristicQueue, Queue disableCharacteristicQueue) {
        upgrader.protocolType = ProtocolFactory.getInstance().resolveProtocolType(services);
        if (upgrader.protocolType != ProtocolType.UNKNOWN) {
            upgrader.setConnectState(DeviceConnectState.CONNECTED_SUCCESS);
            upgrader.taskQueue = enableCharacteristicQueue;
            // The two LinkedList copies let serviceQueue and characteristicQueue be consumed
            // separately without draining taskQueue.
            upgrader.serviceQueue = new LinkedList<>(upgrader.taskQueue);
            upgrader.characteristicQueue = new LinkedList<>(upgrader.taskQueue);
            BleLogger.log(this, "current discovered service-" + services.toString() + " ;protocol type-" + upgrader.protocolType, 3);

            if (ProtocolType.UPGRADE == upgrader.protocolType) {
                // Clearing aborted keeps a later DISABLE_DONE from advancing the workflow again
                // after this step has run.
                upgrader.aborted = false;
                upgrader.handleWorkflowState(upgrader.nextProtocolStep());
            } else {
                // The flag is set before the disable request, so the DISABLE_DONE that follows
                // runs the next step exactly once.
                upgrader.aborted = true;
                List<String> suffixCodeList = new ArrayList<String>();
                suffixCodeList.add("FEC8");
                upgrader.disableCharacteristics(upgrader.serviceQueue, suffixCodeList);
            }
        } else {
            BleLogger.log(this, "Error,failed to get device protocol..." + services.toString(), 1);
            // An unrecognised service list cancels the connection without touching the queues.
            upgrader.disconnectWithStatus(DisconnectStatus.CANCEL);
        }
    }

    /**
     * 接收到通道Notify数据包
     */
    @Override
    public void onValueChanged(UUID serviceUUID, UUID characteristicUUID, byte[] bytes) {
        // bytes is not checked here; the DFU branch reads bytes[0], and bytes[1] when bytes[0] is
        // 16, so it expects a payload of at least two bytes.
        if (serviceUUID == null || characteristicUUID == null) {
            return;
        }
        if (serviceUUID.equals(BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT)) {
            upgrader.connection.handleReceivedData(characteristicUUID, bytes);
        } else if (serviceUUID.equals(BleGattUuids.DEVICE_DFU_SERVICE_UUID)) {
            BleLogger.log(this, "Receive Dfu command Data:" + ByteFormatter.toHexString(bytes), 1);
            // A first byte of 16 is reported as received data, and the second byte picks the
            // action: 1 and 4 advance to the next step, 3 sets fileDataFinished, and any other
            // value is only logged.
            if (bytes[0] == 16) {
                //升级接收日志输出
                EventReporter.getInstance().report(upgrader.logTag, LogEventType.Receive_Data, true, ByteFormatter.toHexString(bytes), UuidFormatter.toShortString(characteristicUUID));
                if (bytes[1] == 1) {
                    upgrader.handleWorkflowState(upgrader.nextProtocolStep());
                } else if (bytes[1] == 3) {
                    // The flag is set before the check, so it is recorded even when
                    // WRITE_VALIDATE_FIRMWARE_COMMAND is not yet the current step.
                    upgrader.fileDataFinished = true;
                    if (upgrader.measureHandler == ConnectStep.WRITE_VALIDATE_FIRMWARE_COMMAND) {
                        upgrader.handleWorkflowState(upgrader.measureHandler);
                    }
                } else if (bytes[1] == 4) {
                    upgrader.handleWorkflowState(upgrader.nextProtocolStep());
                }
            } else if (bytes[0] == 17) {
                // A first byte of 17 sets frameAckPending and resets framesSentSinceCheck to 0.
                // WRITE_FILE_DATA_TO_DEVICE is rerun only while it is current and firmwareFrames
                // is not empty.
                upgrader.frameAckPending = true;
                upgrader.framesSentSinceCheck = 0;
                if (upgrader.measureHandler == ConnectStep.WRITE_FILE_DATA_TO_DEVICE && upgrader.firmwareFrames.size() > 0) {
                    upgrader.handleWorkflowState(upgrader.measureHandler);
                }
            }
        }
    }

    @Override
    public void onValueRead(UUID serviceUUID, UUID characteristicUUID, byte[] bytes) {

    }

    @Override
    public void onValueWritten(UUID serviceUUID, UUID characteristicUUID, byte[] bytes) {
        if (serviceUUID == null || characteristicUUID == null) {
            return;
        }
        if (serviceUUID.equals(BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT)) {
            // Each confirmed write on this service pulls the next response packet and queues it,
            // so packets go out one confirmed write at a time; a null packet ends the chain.
            BleCommand responseCommand = upgrader.nextResponsePacket();
            if (responseCommand != null) {
                upgrader.queueWritePacket(responseCommand);
            }
        } else if (serviceUUID.equals(BleGattUuids.DEVICE_DFU_SERVICE_UUID)) {
            upgrader.handleWriteResponse(bytes, characteristicUUID);
        }
    }

    @Override
    public void onCharacteristicStatus(CharacteristicStatus status, boolean isSuccess, UUID serviceUUID, UUID characteristicUUID) {
        if (CharacteristicStatus.DISABLE_DONE == status) {
            // The flag is cleared first, so only the first DISABLE_DONE after it was set advances
            // the workflow.
            if (upgrader.aborted) {
                upgrader.aborted = false;
                upgrader.handleWorkflowState(upgrader.nextProtocolStep());
            }
        } else if (CharacteristicStatus.ENABLE_DONE == status) {
            upgrader.characteristicIndicated = true;
            // For UPGRADE, a pending SET_INDICATE_FOR_CHARACTERISTICS advances, and
            // WRITE_START_DFU_COMMAND runs if reached. Other types also need waitingForResponse
            // and run WRITE_UPGRADE_MODE_TO_DEVICE instead.
            if (upgrader.protocolType == ProtocolType.UPGRADE) {
                if (upgrader.characteristicIndicated) {
                    if (upgrader.measureHandler == ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS) {
                        upgrader.measureHandler = upgrader.nextProtocolStep();
                    }
                    if (upgrader.measureHandler == ConnectStep.WRITE_START_DFU_COMMAND) {
                        upgrader.handleWorkflowState(upgrader.measureHandler);
                    }
                }
            } else {
                if (upgrader.characteristicIndicated && upgrader.waitingForResponse) {
                    if (upgrader.measureHandler == ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS) {
                        upgrader.measureHandler = upgrader.nextProtocolStep();
                    }
                    if (upgrader.measureHandler == ConnectStep.WRITE_UPGRADE_MODE_TO_DEVICE) {
                        upgrader.handleWorkflowState(upgrader.measureHandler);
                    }
                }
            }

        }
    }
}
