/*
 * Runs the GATT side of a Wi-Fi configuration flow on behalf of the owning WifiDeviceConnection,
 * and keeps all of its state in that owner's fields. Service discovery stores the characteristic
 * and descriptor queues and the write UUID, resolves the protocol type and starts the first flow
 * step. Completed characteristic reads and enables advance the flow through nextFlowState. Each
 * write acknowledgement sends the next Wi-Fi packet, and a notification starting with 0x81 ends
 * the attempt with a result and a CANCEL disconnect. A dropped link either finishes a requested
 * teardown or, during CONFIG_WIFI_PASSWORD, resumes the flow or reconnects.
 */
package com.calrovia.ble.connection;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConfigState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.gatt.GattEventListener;
import com.calrovia.ble.bluetooth.gatt.model.GattCharacteristicInfo;
import com.calrovia.ble.config2.BleConstants;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.utils.FirmwareUtils;

import java.util.List;
import java.util.Queue;
import java.util.UUID;

class ConfigConnectionListener implements GattEventListener {

    /**
     * Every callback reads and mutates this connection's fields directly, so the flow position
     * (measureHandler), state and queues are shared with it.
     */
    final WifiDeviceConnection owner;


    ConfigConnectionListener(WifiDeviceConnection connection) {
        owner = connection;
    }

    @Override
    public void onConnectStateChanged(String str, DeviceConnectState connectStatus, int gattStatus, int newStatus) {
        // The state is forwarded before any branching, so observers see every transition,
        // including the DISCONNECTED that triggers teardown below.
        owner.notifyConnectState(connectStatus);
        if (DeviceConnectState.DISCONNECTED == connectStatus) {

            // A disconnect the owner asked for is reported as REQUEST and followed by release; no
            // reconnect or flow step is attempted.
            if (owner.isDisconnectPending()) {
                owner.handleDisconnect(DisconnectStatus.REQUEST);
                owner.release();
            } else {
                // With no handler thread, an unexpected disconnect stops here, so neither a flow
                // step nor a reconnect is started.
                if(null==owner.handlerThread)
                {
                    return;
                }
                owner.cancelReconnect();
                // Outside CONFIG_WIFI_PASSWORD, an unexpected drop only notifies the state and
                // cancels the reconnect.
                if (DeviceState.CONFIG_WIFI_PASSWORD == owner.state) {
                    // At WAITING_FOR_DISCONNECT the drop is the expected one, so that step is
                    // handed to handleCommand; at any other step the drop is reported as
                    // Abnormal_Disconnect and a reconnect is started.
                    if (ConnectStep.WAITING_FOR_DISCONNECT == owner.measureHandler) {
                        owner.handleCommand(owner.measureHandler);
                    } else {
                        EventReporter.getInstance().report(owner.deviceId, LogEventType.Abnormal_Disconnect, true, owner.getFlowName(), null);
                        owner.reconnect();
                    }
                }
            }
        }
    }

    @Override
    public void onServicesReady(List list, Queue characteristics, Queue descriptors) {
        for (Object item : characteristics) {
            GattCharacteristicInfo groupInfo = (GattCharacteristicInfo) item;
            BleLogger.log(this, "source notify characteristic :" + groupInfo.toString(), 3);
        }
        // The queues are stored by reference, so later steps consume the same Queue objects the
        // GATT layer passed in.
        owner.taskQueue = characteristics;
        owner.descriptorQueue = descriptors;
        // The list must be non-empty; its first entry is taken as the write UUID that also selects
        // the protocol.
        owner.writeUuid = (UUID) list.get(0);
        owner.protocolType = FirmwareUtils.getProtocolType(owner.writeUuid);
        // If FirmwareUtils maps the UUID to null, the flow never starts and the link is closed
        // with CANCEL.
        if (null != owner.protocolType) {
            owner.deviceInfo.setProtocolType(owner.protocolType.toString());
            owner.notifyConnectState(DeviceConnectState.CONNECTED_SUCCESS);
            BleLogger.log(this, "current discovered service-" + owner.writeUuid + " ;protocol type-" + owner.protocolType, 3);
            owner.handleCommand(owner.nextFlowState());
        } else {
            BleLogger.log(this, "Error,failed to get device protocol..." + list.toString(), 1);
            owner.handleDisconnect(DisconnectStatus.CANCEL);
        }
    }

    @Override
    public void onValueRead(UUID serviceUuid, UUID reaUuid, byte[] data) {
    }

    @Override
    public void onValueChanged(UUID serviceUuid, UUID charUuid, byte[] data) {
        // Only the first byte selects the handling: 0xA0 is only logged, and any other leading
        // byte besides 0x81 is ignored.
        if (data[0] == (byte) 0xA0) {
            BleLogger.log(this, "receive push data(0xa0) password", 3);
        } else if (data[0] == (byte) 0x81) {
            // data[1] of 0 reports CONFIG_SUCCESS with code 0; any other value reports
            // CONFIG_FAILURE with code 0x1B. In both cases the link is then closed with CANCEL.
            if (data[1] == 0) {
                owner.onConfigResult(owner.deviceInfo, DeviceConfigState.CONFIG_SUCCESS, 0x0);
            } else {
                owner.onConfigResult(owner.deviceInfo, DeviceConfigState.CONFIG_FAILURE, 0x1B);
            }
            owner.handleDisconnect(DisconnectStatus.CANCEL);
        }
    }

    @Override
    public void onValueWritten(UUID serviceUuid, UUID charUuid, byte[] data) {
        // Each acknowledged write triggers the next packet, so packets go out one at a time.
        owner.writeWifiPacket();
    }

    @Override
    public void onFailure(String message) {
        // The timeout is rescheduled rather than added: removing it first keeps a single pending
        // copy, which fires DEVICE_PAIR_TIME_OUT after the latest failure.
        if (null != owner.handler) {
            owner.handler.removeCallbacks(owner.connectTimeoutTask2);
            owner.handler.postDelayed(owner.connectTimeoutTask2, BleConstants.DEVICE_PAIR_TIME_OUT);
        }
    }

    @Override
    public void onCharacteristicStatus(CharacteristicStatus charStatus, boolean enable, UUID serviceUuid, UUID charUuid) {
        // A read completion always advances the flow. An enable completion sets connected and
        // advances only at SET_INDICATE_FOR_CHARACTERISTICS, so enables at other steps do not skip
        // ahead.
        if (CharacteristicStatus.READ_DONE == charStatus) {
            owner.handleCommand(owner.nextFlowState());
        } else if (CharacteristicStatus.ENABLE_DONE == charStatus) {
            owner.connected=true;
            if (ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS == owner.measureHandler) {
                owner.handleCommand(owner.nextFlowState());
            }
        }
    }

}
