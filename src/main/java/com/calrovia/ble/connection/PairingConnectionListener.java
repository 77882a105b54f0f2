/*
 * Drives the GATT side of a pairing flow for the owning PairingConnection, sharing all state
 * through that owner's fields. Service discovery stores the queues and write UUID, resolves the
 * protocol type and starts the first command from getNextCommand; completed characteristic reads
 * advance the same way. Notifications are dispatched on their first byte to the owner's password,
 * pairing, user-list, user-info, unpair and set-WiFi handlers, and each write acknowledgement
 * sends the next packet. A dropped link either finishes a requested teardown or, while state is
 * PAIRING, resumes the current command or hands off to handlePairingDisconnect.
 */
package com.calrovia.ble.connection;

import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.gatt.GattEventListener;
import com.calrovia.ble.bluetooth.gatt.entity.CharacteristicInfo;
import com.calrovia.ble.core.BleConstants;
import com.calrovia.ble.core.ConnectStatus;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.core.log.LogRecorder;
import com.calrovia.ble.core.log.type.LogCategory;
import com.calrovia.ble.protocol.command.CommandType;
import com.calrovia.ble.utils.DeviceSnUtils;
import com.calrovia.ble.utils.FirmwareUtils;
import com.calrovia.ble.utils.HexUtils;

import java.util.List;
import java.util.Queue;
import java.util.UUID;

class PairingConnectionListener implements GattEventListener {

    /**
     * Every callback acts through this connection; commandType, state and the queues it holds are
     * the shared flow position.
     */
    final PairingConnection owner;


    PairingConnectionListener(PairingConnection connection) {
        owner = connection;
    }

    @Override
    public void onConnectStateChanged(String str, DeviceConnectState connectStatus, int gattStatus, int newStatus) {
        owner.notifyConnectStateChanged(connectStatus);
        if (DeviceConnectState.DISCONNECTED == connectStatus) {

            // A requested disconnect is reported as REQUEST and the owner released, without any
            // retry.
            if (owner.isRequestDisconnect()) {
                owner.disconnect(DisconnectStatus.REQUEST);
                owner.release();
            } else {
                // Without a handler thread, an unexpected drop ends here, with no command or
                // recovery started.
                if(null==owner.handlerThread)
                {
                    return;
                }
                // Any pending reconnect is cancelled before choosing below between resuming the
                // command and pairing-disconnect handling.
                owner.cancelReconnect();
                if (ConnectStatus.PAIRING == owner.state) {
                    // PROCESSING_PAIRED_RESULTS and WAITING_FOR_DISCONNECT tolerate the drop, so
                    // the current command is restarted; any other command logs Abnormal_Disconnect
                    // and goes to handlePairingDisconnect. Outside PAIRING, nothing beyond the
                    // state notification happens.
                    if (CommandType.PROCESSING_PAIRED_RESULTS == owner.commandType || CommandType.WAITING_FOR_DISCONNECT == owner.commandType) {
                        owner.startCommandTask(owner.commandType);
                    } else {
                        LogRecorder.getInstance().addActionLog(owner.deviceId, LogCategory.Abnormal_Disconnect, true, owner.getConnectInfo(), null);
                        owner.handlePairingDisconnect();
                    }
                }
            }
        }
    }

    @Override
    public void onServicesReady(List list, Queue characteristics, Queue descriptors) {
        for (Object item : characteristics) {
            CharacteristicInfo groupInfo = (CharacteristicInfo) item;
            BleLogger.log(this, "source notify characteristic :" + groupInfo.toString(), 3);
        }
        owner.taskQueue = characteristics;
        owner.descriptorQueue = descriptors;
        // The list must be non-empty; its first UUID is both the write target and the key for the
        // protocol type.
        owner.writeUuid = (UUID) list.get(0);
        owner.protocolType = FirmwareUtils.getProtocolType(owner.writeUuid);
        // A null protocol type aborts with CANCEL before CONNECTED_SUCCESS is announced or any
        // command starts.
        if (null != owner.protocolType) {
            owner.deviceInfo.setProtocolType(owner.protocolType.toString());
            owner.notifyConnectStateChanged(DeviceConnectState.CONNECTED_SUCCESS);
            BleLogger.log(this, "current discovered service-" + owner.writeUuid + " ;protocol type-" + owner.protocolType, 3);
            owner.startCommandTask(owner.getNextCommand());
        } else {
            BleLogger.log(this, "Error,failed to get device protocol..." + list.toString(), 1);
            owner.disconnect(DisconnectStatus.CANCEL);
        }
    }

    @Override
    public void onValueRead(UUID serviceUuid, UUID reaUuid, byte[] data) {
    }

    @Override
    public void onValueChanged(UUID serviceUuid, UUID charUuid, byte[] data) {
        // Only data[0] is inspected for routing, and unmatched leading bytes are dropped silently.
        // The 0xA0, 0xA1 and 0x83 packets are passed whole to their owner handlers.
        if (data[0] == (byte) 0xA0) {
            BleLogger.log(this, "receive push data(0xa0) password", 3);
            owner.processPassWordResult(data);
        } else if (data[0] == (byte) 0xA1) {
            BleLogger.log(this, "receive push data(0xa1) random—" + HexUtils.bytesToHex(data), 3);
            owner.processPairedResult(data);
        } else if (data[0] == (byte) 0x83) {
            BleLogger.log(this, "receive push data(0x83) user list—" + HexUtils.bytesToHex(data), 3);
            owner.processPairedResultFor83(data);
        } else if (data[0] == (byte) 0xC0) {
            BleLogger.log(this, "receive push data(0xc0) user info—" + HexUtils.bytesToHex(data), 3);
            // The parsed user info is delivered only when a data callback is registered; otherwise
            // it is discarded.
            WeightUserInfo info = DeviceSnUtils.parseUserInfo(data);
            if (null != owner.getDataCallback()) {
                owner.getDataCallback().onReceiveUserInfo(owner.deviceInfo, info, PacketProfile.A3_PRODUCT_USER_INFO);
            }
        } else if (data[0] == (byte) 0xc2) {
            // The reply answers the pending command, so its timeout is cancelled before the result
            // is processed, and the timeout cannot fire after a reply.
            owner.cancelCommandTimeout();
            // data[1] equal to 1 maps to result 1, and any other value maps to 0; for example,
            // {0xc2, 0x02} gives processCommandResultForUnPair(0).
            if (data[1] == 1) {
                owner.processCommandResultForUnPair(1);
            } else {
                owner.processCommandResultForUnPair(0);
            }
        } else if (data[0] == (byte) 0xc3) {
            // Same handling as the 0xc2 branch: the command timeout is cancelled, then data[1] of
            // 1 gives result 1 and anything else gives 0, passed to
            // processCommandResultForSetWiFi.
            owner.cancelCommandTimeout();
            if (data[1] == 1) {
                owner.processCommandResultForSetWiFi(1);
            } else {
                owner.processCommandResultForSetWiFi(0);
            }
        }
    }

    @Override
    public void onValueWritten(UUID serviceUuid, UUID charUuid, byte[] data) {
        // Each acknowledged write releases the next packet, keeping at most one write in progress
        // from this path.
        owner.writeNextPacket();
    }

    @Override
    public void onFailure(String message) {
        // The pair timeout is rescheduled only while pairFlag is 0; removing it first keeps a
        // single pending copy, due DEVICE_PAIR_TIME_OUT after this failure.
        if (null != owner.handler && owner.pairFlag == 0) {
            owner.handler.removeCallbacks(owner.pairTimeoutTask);
            owner.handler.postDelayed(owner.pairTimeoutTask, BleConstants.DEVICE_PAIR_TIME_OUT);
        }
    }

    @Override
    public void onCharacteristicStatus(CharacteristicStatus charStatus, boolean enable, UUID serviceUuid, UUID charUuid) {
        if (CharacteristicStatus.READ_DONE == charStatus) {
            // A finished read always moves the flow to the next command.
            owner.startCommandTask(owner.getNextCommand());
        } else if (CharacteristicStatus.ENABLE_DONE == charStatus) {

            // An enable completion marks the link connected and leaves any decision to advance to
            // processCharStatusForEnableDone.
            owner.connected=true;
            owner.processCharStatusForEnableDone(charStatus);
        }
    }

}
