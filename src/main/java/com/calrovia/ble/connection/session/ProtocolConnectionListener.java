/*
 * Receives the base connection's GATT callbacks for one ProtocolConnection and turns them into
 * step changes on it. Service discovery fixes serviceUuid and the protocol type, then runs the
 * first step. Each onDataReceived calls advanceState, and read and enable completions continue the
 * chain. Notifications are sorted by first byte into random number, user info or measurement data;
 * measurement data goes to the owner's handler as an arg1 = 2 message. Requested disconnects are
 * cleaned up; unexpected ones are reported and either end the upload or schedule a reconnect.
 */
package com.calrovia.ble.connection.session;

import android.os.Message;

import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.protocol.worker.ConnectStateListener;
import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.protocol.ProtocolFactory;
import com.calrovia.ble.gatt.info.GattServiceInfo;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UserInfoParser;

import java.util.UUID;

class ProtocolConnectionListener extends ConnectStateListener {

    final ProtocolConnection owner;

    ProtocolConnectionListener(ProtocolConnection connection) {
        this.owner = connection;
    }

    @Override
    public void onDeviceReady(String deviceId) {
        this.owner.resetConnection();
    }

    /**
     * Every state is reported first. An unexpected drop with no GATT left is ignored; otherwise it
     * is reported as abnormal and GATT is closed.
     */
    @Override
    public void onConnectStateChanged(String deviceId, DeviceConnectState state) {
        this.owner.notifyConnectState(state);

        if (DeviceConnectState.DISCONNECTED == state) {
            if (this.owner.isDisconnectRequested()) {
                this.owner.disconnectWithStatus(DisconnectStatus.REQUEST);
                this.owner.disconnectGatt();
            } else {
                if (this.owner.gatt == null)
                    return;
                EventReporter.getInstance().report(this.owner.macAddress, LogEventType.Abnormal_Disconnect, true, this.owner.getSessionInfo(), null);
                this.owner.closeGatt();

                // An A3_3 session waiting at the start-measure step still answers the measuring
                // listener with true through an arg1 = 1 message.
                if (ProtocolType.A3_3 == this.owner.protocolType && owner.currentStep == ConnectStep.WRITE_START_MEASURE_COMMAND_TO_DEVICE) {
                    Message message = owner.handler.obtainMessage();
                    message.arg1 = 1;
                    message.obj = true;
                    owner.handler.sendMessage(message);
                }

                // A drop while uploaded results are being processed ends the session and reports
                // onProtocolBound. At any other step the device state is freed, as connect
                // requires, and a retry is scheduled after 5000 ms.
                if (ConnectStep.PROCESSING_UPLOADED_RESULTS == this.owner.currentStep) {
                    this.owner.disconnectWithStatus(DisconnectStatus.REQUEST);
                    this.owner.disconnectGatt();
                    this.owner.getEventCallback().onProtocolBound(this.owner.deviceInfo, this.owner);
                } else {
                    this.owner.deviceState = DeviceState.FREE;
                    this.owner.handler.postDelayed(this.owner.reconnectTask, 5000L);
                }
            }
        }
    }

    @Override
    public void onServicesDiscovered(GattServiceInfo serviceInfo) {
        // The first discovered service becomes serviceUuid for all writes. An unknown protocol
        // cancels the session instead of running steps.
        this.owner.serviceUuid = (UUID) serviceInfo.getGattServices().get(0);
        owner.protocolType = ProtocolFactory.getInstance().resolveProtocolType(serviceInfo.getGattServices());
        if (owner.protocolType != ProtocolType.UNKNOWN) {
            owner.deviceInfo.setProtocolType(owner.protocolType.toString());
            this.owner.notifyConnectState(DeviceConnectState.CONNECTED_SUCCESS);
            BleLogger.log(this, "current discovered service-" + owner.serviceUuid + " ;protocol type-" + owner.protocolType, 3);
            this.owner.executeStep(this.owner.nextStep());
        } else {
            BleLogger.log(this, "Error,failed to get device protocol..." + serviceInfo.getGattServices().toString(), 1);
            this.owner.disconnectWithStatus(DisconnectStatus.CANCEL);
        }
    }

    @Override
    public void onDataReceived(UUID serivce, UUID characteristic, byte[] data, CharacteristicWriteType type) {
        this.owner.advanceState();
    }

    @Override
    public void onCharacteristicStatus(CharacteristicStatus status, boolean result, UUID service, UUID characteristic) {
        // READ_DONE reports device info during a sync and runs the next step. ENABLE_DONE sets the
        // enabled flag before the owner checks it.
        if (CharacteristicStatus.READ_DONE == status) {
            if (DeviceState.SYNCING == this.owner.deviceState) {
                if (this.owner.getEventCallback() != null) {
                    this.owner.getEventCallback().onDeviceInfoReceived(this.owner.deviceInfo);
                }
            }
            this.owner.executeStep(this.owner.nextStep());
        } else if (CharacteristicStatus.ENABLE_DONE == status) {
            this.owner.characteristicsEnabled = true;
            this.owner.onCharacteristicStatus(status);
        }
    }

    @Override
    public void onDeviceInfoRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // Once the owner has handled the read data, sendNext is called, as writeCommand does after
        // queueing.
        this.owner.handleDeviceInfo(serviceUuid, characteristicUuid, data);
        this.owner.sendNext();
    }

    @Override
    public void onNotifyData(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // Byte 0 selects the packet kind: as signed bytes, -95 is 0xa1 and -64 is 0xc0. Everything
        // else is treated as measurement data.
        if (data != null && data.length > 0 && data[0] == -95) // receive random number
        {
            BleLogger.log(this, "receive push data(0xa1) random—" + ByteFormatter.toHexString(data), 3);
            owner.storeRandomNumber(data);
            return;
        }

        if (data != null && data.length > 0 && data[0] == -64) // receive user info.
        {

            BleLogger.log(this, "receive push data(0xc0) user info—" + ByteFormatter.toHexString(data), 3);

            WeightUserInfo userInfo = UserInfoParser.parseWeightUserInfo(data);

            if (this.owner.getEventCallback() != null) {
                this.owner.getEventCallback().onDevicePropertyReceived(this.owner.deviceInfo, userInfo, PacketProfile.A3_PRODUCT_USER_INFO);
            }

            return;
        }

        BleLogger.log(this, "measurement data is being uploaded.", 3);

        // Parsing moves to the owner's handler thread, where handleMessage also re-arms the
        // delayed disconnect.
        HandlerMessage message = new HandlerMessage();
        message.setCharacteristicName(characteristicUuid);
        message.setData(data);

        Message handlerMessage = owner.handler.obtainMessage();
        handlerMessage.arg1 = 2;
        handlerMessage.obj = message;
        owner.handler.sendMessage(handlerMessage);
    }
}
