/*
 * Receives GATT events for an ApolloUpgradeSession and turns them into steps of its upgrade
 * workflow, writing connect state, protocol type, queues and readiness flags back onto that
 * session. onServicesReady resolves the protocol type from the discovered services. If the session
 * is already UPGRADING, it jumps straight to WRITE_UPGRADE_MODE_TO_DEVICE; otherwise it enables
 * characteristics for "A501" and waits. Later progress comes from onValueWritten and
 * onCharacteristicStatus, which advance currentCommand through nextProtocolStep and run a step
 * only when it is the expected one. Notifications are routed by service UUID to the protocol
 * parser or the DFU handler, and a disconnect either ends the session or goes to handleDisconnect.
 */
package com.calrovia.ble.upgrade;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.gatt.GattEventListener;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.core.log.model.LogCategory;
import com.calrovia.ble.protocol.BleUuids;
import com.calrovia.ble.protocol.ProtocolFactory;
import com.calrovia.ble.protocol.command.CommandType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

class ApolloUpgradeCallback implements GattEventListener {

    /**
     * Session whose fields every handler below reads and changes; the callback keeps no state of
     * its own.
     */
    final ApolloUpgradeSession upgrader;

    ApolloUpgradeCallback(final ApolloUpgradeSession session) {
        this.upgrader = session;
    }

    @Override
    public void onFailure(String msg) {
    }

    @Override
    public void onConnectStateChanged(String mac, DeviceConnectState bleConnectStatus, int oldStateCode, int newStateCode) {
        // The new state is recorded before the disconnect checks, so the session shows
        // DISCONNECTED on both the requested and the unrequested path.
        upgrader.setConnectState(bleConnectStatus);
        if (DeviceConnectState.DISCONNECTED == bleConnectStatus) {
            // A disconnect the session asked for closes with REQUEST status and releases the
            // session; the return keeps handleDisconnect from also running for it.
            if (upgrader.isDisconnectRequested()) {
                upgrader.closeConnection(DisconnectStatus.REQUEST);
                upgrader.release();
                return;
            }
            // An unrequested drop goes to handleDisconnect only while the session still has a
            // handler thread; otherwise only the state is recorded.
            if (upgrader.handlerThread != null) {
                upgrader.handleDisconnect();
            }
        }
    }

    @Override
    public void onServicesReady(List list, Queue enableCharacteristicQueue, Queue disableCharacteristicQueue) {
        upgrader.frameCount = false;
        // UNKNOWN skips all setup and falls through to the CANCEL close at the end of this method.
        upgrader.protocolType = ProtocolFactory.getInstance().resolveProtocolType(list);
        if (upgrader.protocolType != ProtocolType.UNKNOWN) {
            upgrader.setConnectState(DeviceConnectState.CONNECTED_SUCCESS);
            upgrader.taskQueue = enableCharacteristicQueue;
            // taskQueue is the discovery queue itself, while serviceQueue and characteristicQueue
            // are separate LinkedList copies, so consuming one of them does not drain the others.
            upgrader.serviceQueue = new LinkedList<>(upgrader.taskQueue);
            upgrader.characteristicQueue = new LinkedList<>(upgrader.taskQueue);
            BleLogger.log(this, "current discovered service-" + list.toString() + " ;protocol type-" + upgrader.protocolType, 3);
            // In an UPGRADING session the next step must be WRITE_UPGRADE_MODE_TO_DEVICE. Both
            // readiness flags are set true because that step runs at once, without waiting for
            // enable or auth events.
            if (upgrader.getDeviceUpgradeStatus() == DeviceUpgradeStatus.UPGRADING) {
                CommandType curCmd = upgrader.nextProtocolStep();
                if (curCmd == CommandType.WRITE_UPGRADE_MODE_TO_DEVICE) {
                    upgrader.indicateEnabled = true;
                    upgrader.authValid = true;
                    ApolloUpgradeSession.runWorkflowStep(upgrader, curCmd);
                    return;
                }
                // Any other step means the workflow order does not match, so it is logged as a
                // program exception and the connection is cancelled.
                String message = new StringBuilder().append("failed to enable upgrade service,work flow error >> ").append(curCmd).toString();
                upgrader.printLogMessage(upgrader.getGeneralLogInfo(upgrader.logTag, message, LogCategory.Program_Exception, null, true));
                upgrader.closeConnection(DisconnectStatus.CANCEL);
                return;
            }
            // finishPending makes the next DISABLE_DONE in onCharacteristicStatus run
            // nextProtocolStep. The enable request covers only the characteristics matching the
            // single suffix code "A501" in serviceQueue.
            upgrader.finishPending = true;
            List<String> suffixCodeList = new ArrayList<String>();
            suffixCodeList.add("A501");
            upgrader.enableCharacteristics(upgrader.serviceQueue, suffixCodeList);
            return;
        }
        BleLogger.log(this, new StringBuilder().append("Error,failed to get device protocol...").append(list.toString()).toString(), 1);
        upgrader.closeConnection(DisconnectStatus.CANCEL);
    }

    @Override
    public void onValueChanged(UUID serviceUuid, UUID characteristicUuid, byte[] bytes) {
        // Events with a null service, characteristic or payload are ignored. Payloads from any
        // service other than the two checked below are dropped.
        if (serviceUuid != null) {
            if (characteristicUuid != null && bytes != null) {
                if (serviceUuid.equals(BleUuids.PEDOMETER_SERVICE_UUID_A5)) {
                    // A5 payloads go to the protocol parser tagged "AA01".
                    upgrader.protocol.parseReceivedPacket(characteristicUuid, bytes, "AA01");
                    return;
                }
                if (serviceUuid.equals(BleUuids.APOLLO_DEVICE_DFU_SERVICE_UUID)) {
                    ApolloUpgradeSession.handleDfuNotification(upgrader, serviceUuid, characteristicUuid, bytes);
                }
            }
        }
    }

    @Override
    public void onValueRead(UUID serviceUuid, UUID characteristicUuid, byte[] bytes) {
    }

    @Override
    public void onValueWritten(UUID serviceUuid, UUID characteristicUuid, byte[] bytes) {
        if (serviceUuid != null && characteristicUuid != null) {
            // A confirmed A5 write marks the link connected and sets a5Ready. If currentCommand is
            // still WRITE_AUTH_RESPONSE_FOR_WECHAT, that step counts as done and the workflow
            // advances; WRITE_UPGRADE_MODE_TO_DEVICE then runs if it was reached.
            if (serviceUuid.equals(BleUuids.PEDOMETER_SERVICE_UUID_A5)) {
                upgrader.setConnectState(DeviceConnectState.CONNECTED_SUCCESS);
                upgrader.a5Ready = true;
                if (upgrader.currentCommand == CommandType.WRITE_AUTH_RESPONSE_FOR_WECHAT) {
                    upgrader.currentCommand = upgrader.nextProtocolStep();
                }
                if (upgrader.currentCommand == CommandType.WRITE_UPGRADE_MODE_TO_DEVICE) {
                    ApolloUpgradeSession.runWorkflowStep(upgrader, upgrader.currentCommand);
                    return;
                }
                return;
            }
            if (serviceUuid.equals(BleUuids.APOLLO_DEVICE_DFU_SERVICE_UUID)) {
                // Writes on the DFU service are passed with their bytes and characteristic to
                // handleWriteResponse.
                ApolloUpgradeSession.handleWriteResponse(upgrader, bytes, characteristicUuid);
            }
        }
    }

    @Override
    public void onCharacteristicStatus(CharacteristicStatus charateristicEventType, boolean isSuccess, UUID serviceUuid, UUID characteristicUuid) {
        if (CharacteristicStatus.DISABLE_DONE == charateristicEventType) {
            // The flag is cleared before the step runs, so a later DISABLE_DONE does not advance
            // the workflow a second time.
            if (upgrader.finishPending) {
                upgrader.finishPending = false;
                ApolloUpgradeSession.runWorkflowStep(upgrader, upgrader.nextProtocolStep());
            }
        } else if (CharacteristicStatus.ENABLE_DONE == charateristicEventType) {
            upgrader.indicateEnabled = true;
            // Once protocolType is APOLLO_UPGRADE, ENABLE_DONE only sets indicateEnabled. Before
            // that, an enable completing during WRITE_UPGRADE_MODE_TO_DEVICE switches the protocol
            // and runs the step after it.
            if (ProtocolType.APOLLO_UPGRADE != upgrader.protocolType) {
                if (upgrader.currentCommand == CommandType.WRITE_UPGRADE_MODE_TO_DEVICE) {
                    upgrader.protocolType = ProtocolType.APOLLO_UPGRADE;
                    ApolloUpgradeSession.runWorkflowStep(upgrader, upgrader.nextProtocolStep());
                } else if (upgrader.indicateEnabled && upgrader.authValid) {
                    if (upgrader.currentCommand == CommandType.SET_INDICATE_FOR_CHARACTERISTICS) {
                        upgrader.currentCommand = upgrader.nextProtocolStep();
                    }
                    if (upgrader.currentCommand == CommandType.WRITE_UPGRADE_MODE_TO_DEVICE) {
                        ApolloUpgradeSession.runWorkflowStep(upgrader, upgrader.currentCommand);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
        }
    }
}
