/*
 * Carries one GATT operation between the connection code and its callbacks: the gatt handle, the
 * device MAC taken from it, and optionally the command packet, the characteristic it targets, an
 * action status, a tag and an enabled flag. The command constructor resolves the characteristic
 * from the gatt's discovered services and sets its write type, so the message is ready to write.
 * The UUID getters then read service and characteristic identity back off that characteristic for
 * the string forms.
 */
package com.calrovia.ble.gatt.info;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.protocol.packet.BleCommand;
import com.calrovia.ble.sleep.UuidFormatter;

import java.util.UUID;

/**
 * Gatt 消息
 */
@SuppressLint("NewApi")
public class GattMessage {
    /**
     * 状态
     */
    private int status;
    /**
     * 新的状态
     */
    private int newState;
    /**
     * 信号
     */
    private int rssi;
    /**
     * 连接
     */
    private BluetoothGatt gatt;
    /**
     * mac地址
     */
    private String macAddress;
    /**
     * 特性
     */
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattDescriptor descriptor;
    /**
     * 状态值
     */
    private CharacteristicStatus action;

    /**
     * 通讯数据
     */
    private BleCommand dataPacket;

    /**
     * Gatt 状态是否可用
     */
    private boolean enabled = true;

    /**
     * 标识
     */
    private String tag;


    /**
     * Takes the MAC from the gatt's device only when both are non-null; otherwise macAddress stays
     * null.
     */
    public GattMessage(BluetoothGatt gatt) {
        this.gatt = gatt;
        if (gatt != null && gatt.getDevice() != null)
            this.macAddress = gatt.getDevice().getAddress();
    }


    public GattMessage(BluetoothGatt gatt, BleCommand dataPacket) {
        this.gatt = gatt;
        this.dataPacket = dataPacket;
        if (gatt != null && gatt.getDevice() != null)
            this.macAddress = gatt.getDevice().getAddress();
        // The lookup needs both the packet, for the characteristic UUID, and the gatt, for its
        // discovered services. If either is null or no service holds that UUID, characteristic
        // stays null and both UUID getters return null.
        if (dataPacket != null && gatt != null) {
            this.characteristic = CharacteristicUtils.findCharacteristic(gatt
                    .getServices(), dataPacket.getCharacteristicUuid());
            if (this.characteristic != null) {
                // 命令类型为 1 时不需要响应
                int type = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                // Write type 1 selects WRITE_TYPE_NO_RESPONSE and any other value
                // WRITE_TYPE_DEFAULT; the type is set on the found characteristic object itself.
                if (1 == dataPacket.getWriteType()) {
                    type = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                }
                this.characteristic.setWriteType(type);
            }
        }
    }


    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    /**
     * Replacing the characteristic also changes what both UUID getters and the string forms
     * report.
     */
    public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }


    public CharacteristicStatus getAction() {
        return action;
    }

    public void setAction(CharacteristicStatus action) {
        this.action = action;
    }


    public BleCommand getDataPacket() {
        return dataPacket;
    }


    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }


    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    @Override
    public String toString() {
        return "BluetoothGattMessage [status=" + status + ", newState="
                + newState + ", rssi=" + rssi + ", gatt=" + gatt
                + ", macAddress=" + macAddress + ", service=" + UuidFormatter.format(getServiceUuid()) + ", characteristic=" + UuidFormatter.format(this.getCharacteristicUuid())
                + ", descriptor=" + descriptor + ", action=" + action + ", dataPacket=" + dataPacket + "]";
    }

    /**
     * Shorter log form that leaves out status, new state, RSSI, MAC and descriptor.
     */
    public String toDetailString() {
        return "BluetoothGattMessage [gatt=" + UuidFormatter.format(gatt)
                + ", service=" + UuidFormatter.format(getServiceUuid())
                + ", characteristic=" + UuidFormatter.format(getCharacteristicUuid())
                + ", action=" + action + ", dataPacket=" + dataPacket + "]";
    }

    /**
     * 获取特性的uuid
     */
    public UUID getCharacteristicUuid() {
        if (characteristic == null) {
            return null;
        }
        return characteristic.getUuid();
    }


    /**
     * 获取服务uuid
     */
    public UUID getServiceUuid() {
        // Null when no characteristic was resolved or it reports no owning service; toString and
        // toDetailString pass that null on to UuidFormatter.format.
        if (characteristic == null) {
            return null;
        }
        if (characteristic.getService() == null) {
            return null;
        }
        return characteristic.getService().getUuid();
    }


}
