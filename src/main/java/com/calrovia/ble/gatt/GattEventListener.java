/*
 * Defines the callbacks through which the GATT layer reports to its owner: discovery results,
 * reads, writes, notifications, connection state and failures.
 */
package com.calrovia.ble.gatt;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;

import java.util.List;
import java.util.Queue;
import java.util.UUID;

public interface GattEventListener {

    /**
     * Raw types; the callback handler passes a List of UUID and queues of GattCharacteristicInfo,
     * with descriptorQueue holding descriptor-bearing characteristics and readQueue holding
     * readable ones.
     */
    void onServicesReady(List serviceUuids, Queue descriptorQueue, Queue readQueue);

    void onCharacteristicStatus(CharacteristicStatus characteristicStatus, boolean success, UUID serviceUuid, UUID characteristicUuid);

    void onValueChanged(UUID serviceUuid, UUID characteristicUuid, byte[] value);

    void onValueRead(UUID serviceUuid, UUID characteristicUuid, byte[] value);

    void onValueWritten(UUID serviceUuid, UUID characteristicUuid, byte[] value);

    void onConnectStateChanged(String macAddress, DeviceConnectState deviceConnectState, int status, int newState);

    void onFailure(String reason);
}
