/*
 * Drives a FirmwareUpgrader from GATT events. Discovery checks the services with
 * isSupportedService and cancels if they are unsupported. Otherwise it fixes the protocol type to
 * UPGRADE, copies the characteristic queue, and disables the "FEC8" characteristics, with
 * upgradeAborted making the resulting DISABLE_DONE start the workflow. DFU notifications are
 * decoded by their first two bytes into the flags waitingForImageCheck, finishPending and
 * frameAckPending and into step runs. PEDOMETER_SERVICE_UUID_WECHAT data goes to bleConnection,
 * and confirmed writes either release the next queued response packet or go to
 * handleWriteResponse. measureHandler holds the step being waited on, and several handlers run it
 * only when it matches their event.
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

class WeChatUpgradeCallback implements GattEventListener {
    /**
     * Upgrader whose flags and current workflow step these handlers read and change.
     */
    final FirmwareUpgrader upgrader;

    WeChatUpgradeCallback(FirmwareUpgrader firmwareUpgrader) {
        this.upgrader = firmwareUpgrader;
    }

    @Override
    public void onFailure(String msg) {
    }

    @Override
    public void onConnectStateChanged(String mac, DeviceConnectState bleConnectStatus, int oldStateCode, int newStateCode) {
        upgrader.setConnectState(bleConnectStatus);
        if (DeviceConnectState.DISCONNECTED == bleConnectStatus) {
            // A requested disconnect closes with REQUEST status and releases the upgrader. An
            // unrequested one goes to handleDisconnect only while the handler thread exists.
            if (upgrader.isDisconnectRequested()) {
                upgrader.closeConnection(DisconnectStatus.REQUEST);
                upgrader.release();
                return;
            }
            if (upgrader.handlerThread != null) {
                upgrader.handleDisconnect();
            }
        }
    }

    @Override
    public void onServicesReady(List list, Queue enableCharacteristicQueue, Queue disableCharacteristicQueue) {
        // sessionActive is cleared before the service check, so it is false on both the cancel and
        // the continue path.
        upgrader.sessionActive = false;
        if (!ProtocolFactory.getInstance().isSupportedService(list)) {
            String message = new StringBuilder().append("failed to upgrade device,unsupported service=").append(list).toString();
            upgrader.printLogMessage(upgrader.getGeneralLogInfo(upgrader.deviceId, message, LogEventType.Warning_Message, null, true));
            upgrader.closeConnection(DisconnectStatus.CANCEL);
            return;
        }
        // Unlike DeviceUpgradeCallback, the protocol type is not resolved from the services; it is
        // always set to UPGRADE once they are supported.
        upgrader.protocolType = ProtocolType.UPGRADE;
        upgrader.setConnectState(DeviceConnectState.CONNECTED_SUCCESS);
        upgrader.taskQueue = enableCharacteristicQueue;
        // serviceQueue and characteristicQueue are separate copies, so consuming one drains
        // neither the other nor taskQueue.
        upgrader.serviceQueue = new LinkedList<>(upgrader.taskQueue);
        upgrader.characteristicQueue = new LinkedList<>(upgrader.taskQueue);
        BleLogger.log(this, "current discovered service-" + list.toString() + " ;protocol type-" + upgrader.protocolType, 3);
        // Set before the disable request, so the DISABLE_DONE that follows starts the workflow
        // once.
        upgrader.upgradeAborted = true;
        List<String> suffixCodeList = new ArrayList<String>();
        suffixCodeList.add("FEC8");
        upgrader.disableCharacteristics(upgrader.serviceQueue, suffixCodeList);
    }

    @Override
    public void onValueChanged(UUID serviceUuid, UUID characteristicUuid, byte[] bytes) {
        // bytes is not checked here; the DFU branch reads bytes[0], and bytes[1] when bytes[0] is
        // 16, so it expects at least two bytes.
        if (serviceUuid == null || characteristicUuid == null) {
            return;
        }
        if (serviceUuid.equals(BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT)) {
            upgrader.bleConnection.handleReceivedData(characteristicUuid, bytes);
        } else if (serviceUuid.equals(BleGattUuids.DEVICE_DFU_SERVICE_UUID)) {
            BleLogger.log(this, "Receive Dfu command Data:" + ByteFormatter.toHexString(bytes), 1);
            // For a first byte of 16, the second byte chooses the action. 1 sets
            // waitingForImageCheck and runs WRITE_INIT_DFU_COMMAND if current, 3 sets
            // finishPending and runs WRITE_VALIDATE_FIRMWARE_COMMAND if current, 4 advances
            // unconditionally, and other values are only logged.
            if (bytes[0] == 16) {
                EventReporter.getInstance().report(upgrader.logTag, LogEventType.Receive_Data, true, ByteFormatter.toHexString(bytes), UuidFormatter.toShortString(characteristicUuid));
                if (bytes[1] == 1) {
                    upgrader.waitingForImageCheck = true;
                    if (upgrader.measureHandler == ConnectStep.WRITE_INIT_DFU_COMMAND) {
                        upgrader.runWorkflowStep(upgrader.measureHandler);
                    }
                } else if (bytes[1] == 3) {
                    upgrader.finishPending = true;
                    if (upgrader.measureHandler == ConnectStep.WRITE_VALIDATE_FIRMWARE_COMMAND) {
                        upgrader.runWorkflowStep(upgrader.measureHandler);
                    }
                } else if (bytes[1] == 4) {
                    upgrader.runWorkflowStep(upgrader.nextProtocolStep());
                }
            } else if (bytes[0] == 17) {
                // A first byte of 17 sets frameAckPending and resets packetCounter to 0.
                // WRITE_FILE_DATA_TO_DEVICE is rerun only while it is current and frames remain,
                // and hexFrames must already be assigned, as UpgradeFileParseCallback does.
                upgrader.frameAckPending = true;
                upgrader.packetCounter = 0;
                if (upgrader.measureHandler == ConnectStep.WRITE_FILE_DATA_TO_DEVICE && upgrader.hexFrames.size() > 0) {
                    upgrader.runWorkflowStep(upgrader.measureHandler);
                }
            }
        }
    }

    @Override
    public void onValueRead(UUID serviceUuid, UUID characteristicUuid, byte[] bytes) {
    }

    @Override
    public void onValueWritten(UUID serviceUuid, UUID characteristicUuid, byte[] bytes) {
        if (serviceUuid == null || characteristicUuid == null) {
            return;
        }
        if (serviceUuid.equals(BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT)) {
            // Each confirmed write on this service queues the next response packet, so packets go
            // out one confirmed write at a time; null ends the chain.
            BleCommand bleCommand = upgrader.nextResponsePacket();
            if (bleCommand != null) {
                upgrader.queueWritePacket(bleCommand);
            }
        } else if (serviceUuid.equals(BleGattUuids.DEVICE_DFU_SERVICE_UUID)) {
            upgrader.handleWriteResponse(bytes, characteristicUuid);
        }
    }

    @Override
    public void onCharacteristicStatus(CharacteristicStatus charateristicEventType, boolean isSuccess, UUID serviceUuid, UUID characteristicUuid) {
        if (CharacteristicStatus.DISABLE_DONE == charateristicEventType) {
            // Clearing the flag first means only one DISABLE_DONE starts the workflow.
            if (upgrader.upgradeAborted) {
                upgrader.upgradeAborted = false;
                upgrader.runWorkflowStep(upgrader.nextProtocolStep());
            }
        } else if (CharacteristicStatus.ENABLE_DONE == charateristicEventType) {
            upgrader.indicateEnabled = true;
            // With UPGRADE, a pending SET_INDICATE_FOR_CHARACTERISTICS advances, and
            // WRITE_START_DFU_COMMAND runs if reached; every UPGRADE case returns here.
            if (upgrader.protocolType == ProtocolType.UPGRADE) {
                if (upgrader.indicateEnabled) {
                    if (upgrader.measureHandler == ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS) {
                        upgrader.measureHandler = upgrader.nextProtocolStep();
                    }
                    if (upgrader.measureHandler == ConnectStep.WRITE_START_DFU_COMMAND) {
                        upgrader.runWorkflowStep(upgrader.measureHandler);
                        return;
                    }
                    return;
                }
                return;
            }
            // Other protocol types also need loginReceived, so an enable completing before the
            // login packet leaves the step to a later event.
            if (upgrader.indicateEnabled && upgrader.loginReceived) {
                if (upgrader.measureHandler == ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS) {
                    upgrader.measureHandler = upgrader.nextProtocolStep();
                }
                if (upgrader.measureHandler == ConnectStep.WRITE_UPGRADE_MODE_TO_DEVICE) {
                    upgrader.runWorkflowStep(upgrader.measureHandler);
                }
            }
        }
    }
}
