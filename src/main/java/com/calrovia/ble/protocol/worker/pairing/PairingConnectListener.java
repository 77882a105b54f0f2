/*
 * Turns the GATT events of the scale's connection into calls on the ActionReporter worker, which
 * holds all shared state: the current step, the packet queue, the handler and the resend task.
 * Services discovered, the feature read, the device-info read and enabled indications each advance
 * the connect steps through handleStep(nextStep()). Other characteristic statuses and
 * device-info-service reads send the worker's next queued item instead.
 */
package com.calrovia.ble.protocol.worker.pairing;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.config2.GattUuids;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.connection.session.DataPackage;
import com.calrovia.ble.gatt.info.GattServiceInfo;
import com.calrovia.ble.protocol.worker.ConnectStateListener;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.util.profile.ProfileParser;

import java.util.UUID;

/**
 * Moves an ActionReporter's steps on with the GATT events of its scale: reads, indications
 * enabled, writes done (a written packet is sent again 3 s later unless the scale answers), and
 * hands the scale's indications to its packet codec.
 */
class PairingConnectListener extends ConnectStateListener {

    final ActionReporter worker;

    PairingConnectListener(ActionReporter worker) {
        this.worker = worker;
    }

    @Override
    public void onDeviceReady(String macAddress) {
        worker.resetConnection();
    }

    /** A link lost while pairing, not asked for, is connected again (scheduleReconnect). */
    @Override
    public void onConnectStateChanged(String macAddress, DeviceConnectState connectState) {
        worker.notifyConnectState(connectState);
        // Reconnects only when the link dropped unasked while the worker is still pairing; the old
        // GATT is closed before a reconnect is scheduled.
        if (DeviceConnectState.DISCONNECTED == connectState && !worker.isDisconnectRequested()
                && DeviceState.PAIRING == worker.deviceState) {
            worker.closeGatt();
            worker.scheduleReconnect();
        }
    }

    @Override
    public void onServicesDiscovered(GattServiceInfo serviceInfo) {
        worker.handleStep(worker.nextStep());
    }

    @Override
    public void onDataReceived(UUID serviceUuid, UUID characteristicUuid, byte[] data, CharacteristicWriteType writeType) {
        // Writes on the A6 write-ACK characteristic never arm a resend. For other writes, the
        // resend is posted once addReceivedChunk reports the head packet fully written.
        if (!GattUuids.DEVICE_A6_WRITE_ACK_UUID.equals(characteristicUuid)) {
            DataPackage head = (DataPackage) worker.packetQueue.peek();
            if (head != null && head.addReceivedChunk(data)) {
                worker.handler.postDelayed(worker.resendTask, 3 * 1000);
            }
        }
        // Runs on every write, whether or not a resend was armed.
        worker.onWriteComplete();
    }

    @Override
    public void onCharacteristicStatus(CharacteristicStatus status, boolean success, UUID serviceUuid, UUID characteristicUuid) {
        // READ_DONE in any step other than READ_DEVICE_INFO falls to the else branch and only
        // sends the next item.
        if (CharacteristicStatus.READ_DONE == status && ConnectStep.READ_DEVICE_INFO == worker.currentStep) {
            worker.handleStep(worker.nextStep());
        } else if (CharacteristicStatus.ENABLE_DONE == status) {
            // Set on every ENABLE_DONE, though the steps advance only in
            // SET_INDICATE_FOR_CHARACTERISTICS.
            worker.characteristicsEnabled = true;
            if (ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS == worker.currentStep) {
                worker.handleStep(worker.nextStep());
            }
        } else {
            worker.sendNext();
        }
    }

    @Override
    public void onDeviceInfoRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // Reads of any characteristic outside these two cases are ignored.
        if (GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUuid)) {
            worker.handleDeviceInfo(serviceUuid, characteristicUuid, data);
            worker.sendNext();
        } else if (GattUuids.DEVICE_A6_INFO_FEATURE_CHARACTERISTIC_UUID.equals(characteristicUuid)) {
            worker.deviceFeature = ProfileParser.parseFeature(data);
            worker.handleStep(worker.nextStep());
        }
    }

    @Override
    public void onNotifyData(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        worker.packetHandler.handlePacket(characteristicUuid, data);
    }
}
