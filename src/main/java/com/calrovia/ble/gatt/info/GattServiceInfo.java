/*
 * Sorts the services found by service discovery into the parts this SDK uses. It keeps only
 * services that the protocol factory recognizes or that match the device-information, custom or
 * extended service UUIDs, and records their UUIDs. Every characteristic of those services goes
 * into an all queue and, by its properties, into readable, writable and notification-capable
 * queues. Parsing runs once in the constructor and its result becomes discoveredSucceed. The
 * getters hand out the live queues, and the notification queue can be replaced through its setter.
 */
package com.calrovia.ble.gatt.info;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.calrovia.ble.config2.CustomServiceProfile;
import com.calrovia.ble.config2.ExtendedServiceProfile;
import com.calrovia.ble.config2.GattUuids;
import com.calrovia.ble.protocol.ProtocolFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * 设备服务信息
 */
@SuppressLint("NewApi")
public class GattServiceInfo {
    /**
     * 服务集合
     */
    private List<UUID> gattServices = new ArrayList<UUID>();
    /**
     * 可读取的特性
     */
    private Queue<BluetoothGattCharacteristic> readCharacteristics = new LinkedList();
    /**
     * 可写的特性
     */
    private Queue<BluetoothGattCharacteristic> writeCharacteristics = new LinkedList();
    /**
     * 可启用通知的特性
     */
    private Queue<BluetoothGattCharacteristic> enableCharacteristics = new LinkedList();

    /**
     * 所有的特性
     */
    private Queue<BluetoothGattCharacteristic> allCharacteristics = new LinkedList<BluetoothGattCharacteristic>();

    /**
     * 服务发现成功
     */
    private boolean discoveredSucceed;

    /**
     * The outcome is fixed at construction; later changes to the queues do not update
     * discoveredSucceed.
     */
    public GattServiceInfo(List<BluetoothGattService> gattServiceList) {
        super();
        //解析服务
        this.discoveredSucceed = parseServices(gattServiceList);

    }

    public List<UUID> getGattServices() {
        return gattServices;
    }


    public Queue<BluetoothGattCharacteristic> getReadCharacteristics() {
        return readCharacteristics;
    }


    public Queue<BluetoothGattCharacteristic> getWriteCharacteristics() {
        return writeCharacteristics;
    }

    public Queue<BluetoothGattCharacteristic> getEnableCharacteristics() {
        return enableCharacteristics;
    }

    public void setEnableCharacteristics(Queue<BluetoothGattCharacteristic> enableCharacteristics) {
        this.enableCharacteristics = enableCharacteristics;
    }

    public boolean getDiscoveredSucceed() {
        return discoveredSucceed;
    }

    public Queue<BluetoothGattCharacteristic> getAllCharacteristics() {
        return this.allCharacteristics;
    }


    @Override
    public String toString() {
        return "LSDeviceGattService [gattServices=" + gattServices + ", readCharacteristics=" + readCharacteristics + ", writeCharacteristics=" + writeCharacteristics
                + ", enableCharacteristics=" + enableCharacteristics + ", isDiscoveredSucceed=" + discoveredSucceed + "]";
    }


    /**
     * False for a null or empty queue, and true once parsing found at least one readable
     * characteristic.
     */
    public boolean hasReadCharacteristics() {
        if (this.readCharacteristics == null || this.readCharacteristics.size() == 0) {
            return false;
        }
        return true;
    }


    /**
     * Checks whatever queue is current, so it reflects a replacement made through
     * setEnableCharacteristics, including null.
     */
    public boolean hasEnableCharacteristics() {
        if (this.enableCharacteristics == null || this.enableCharacteristics.size() == 0) {
            return false;
        }
        return true;
    }


    /**
     * 解析服务，存在描述符时返回 true
     */
    private boolean parseServices(List<BluetoothGattService> gattServices) {
        if (null == gattServices || gattServices.size() == 0) {
            return false;
        }

        boolean success = false;


        // Loops through available GATT Services;
        for (BluetoothGattService gattService : gattServices) {

            // The constant.equals(uuid) checks tolerate a null service UUID. A service that passes
            // none of the four checks is skipped entirely, together with its characteristics.
            if (ProtocolFactory.getInstance().isSupportedService(gattService.getUuid())
                    || GattUuids.DEVICEINFO_SERVICE_UUID.equals(gattService.getUuid())
                    || CustomServiceProfile.SERVICE.equals(gattService.getUuid())
                    || ExtendedServiceProfile.SERVICE.equals(gattService.getUuid())) {

                // Keeps null UUIDs out of gattServices even when a service was admitted.
                if (gattService.getUuid() != null)
                    this.gattServices.add(gattService.getUuid());
                // Loops through available Characteristics;
                for (final BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                    //添加
                    this.allCharacteristics.add(gattCharacteristic);
                    // One characteristic can land in several queues; for example, one that is both
                    // readable and writable goes into the all, read and write queues.
                    if (CharacteristicUtils.isReadable(gattCharacteristic)) {
                        readCharacteristics.add(gattCharacteristic);
                    }
                    if (CharacteristicUtils.isWritable(gattCharacteristic)) {
                        writeCharacteristics.add(gattCharacteristic);
                    }

                    // Characteristics without a descriptor list still count in the all, read and
                    // write queues, but they cannot make parsing succeed or join the notification
                    // queue.
                    if (gattCharacteristic.getDescriptors() == null) {
                        continue;
                    }
                    for (BluetoothGattDescriptor gattDescriptor : gattCharacteristic
                            .getDescriptors()) {
                        // Success needs at least one descriptor on a kept characteristic, not
                        // merely a kept service, so services whose characteristics have no
                        // descriptors give false even though the queues are filled.
                        success = true;

                        // A characteristic joins the notification queue only if it has a
                        // descriptor matching GattUuids.DESCRIPTOR_UUID and properties that
                        // CharacteristicUtils accepts for notification.
                        if (gattDescriptor.getUuid().equals(GattUuids.DESCRIPTOR_UUID)) {
                            if (CharacteristicUtils.isEnableNotification(gattCharacteristic)) {
                                enableCharacteristics.add(gattCharacteristic);
                            }
                        }

                    }

                }


            }
        }
        return success;
    }


}
