/*
 * Declares the abstract contract for a handler that builds on BleBaseManager and manages GATT work
 * for a single device. It covers start and stop hooks and intake of android.os.Message objects. It
 * also covers four outcome steps for a GattMessage request (finish, retry, complete and cancel),
 * status and address text, and logging. The remaining hooks deliver connection, service discovery,
 * descriptor, read, write and notification results. It holds no state and implements nothing, so
 * call order and threading are left to subclasses.
 */
package com.calrovia.ble.gatt.callback;

import android.bluetooth.BluetoothGatt;
import android.os.Message;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.core.base.BleBaseManager;
import com.calrovia.ble.gatt.info.GattMessage;
import com.calrovia.ble.gatt.info.GattServiceInfo;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;

import java.util.UUID;

/**
 * gatt处理的抽象类，定义所需要实现的方法
 */
public abstract class BaseGattHandler extends BleBaseManager {

	public abstract void onStart();

	public abstract void onStop();
	
    /**
     * Takes the android.os.Message type that an Android Handler delivers, so subclasses decide how
     * each message's what and obj are read.
     */
    public abstract void processMessage(Message msg);

	/**
	 * The four request hooks each receive the GattMessage being settled; how finishing, retrying,
	 * completing and cancelling differ is defined only by subclasses.
	 */
	protected abstract void finishRequest(GattMessage message);
	
	protected abstract void retryRequest(GattMessage message);
	
	protected abstract void completeRequest(GattMessage message);
	
	protected abstract void cancelRequest(GattMessage message);
	
	/**
	 * 获取设备所处gatt状态
	 * @return status
	 */
	protected abstract String getStatusText();

	/**
	 * gatt连接或者断开通知
	 */
	protected abstract void onConnectionChanged(BluetoothGatt gatt, DeviceConnectState connectState, int status, int newState);

	/**
	 * 打印info信息
	 * @param message
	 */
	protected abstract void logInfo(String message);

	/**
	 * 打印异常信息
	 * @param error
	 */
	protected abstract void logError(String error);

   protected abstract void notifyDisconnect(DisconnectStatus disconnectStatus);

	/**
	 * gatt描述统一返回
	 */
	protected abstract void onDescriptorResult(CharacteristicStatus action, UUID serviceUUID, UUID characteristicUUID);
	
	/**
	 * gatt services发现通知
	 */
	protected abstract void onServicesResult(BluetoothGatt gatt, int status, GattServiceInfo serviceInfo);
	
	/**
	 * gatt读数据的回调结果
	 */
	protected abstract void onReadResult(UUID serviceUUID, UUID characteristicUUID,byte[] data);
	
	/**
	 * gatt写数据的回调结果
	 */
	protected abstract void onWriteResult(UUID serviceUUID, UUID characteristicUUID,byte[] data,CharacteristicWriteType type);
	
	/**
	 * gatt推送数据的回调结果
	 */
	protected abstract void onChangedResult(UUID serviceUUID, UUID characteristicUUID,byte[] data);

	/**
	 * gatt有可用的实例后，将其传入
	 */
	protected abstract void updateGatt(BluetoothGatt gatt);

	/**
	 * 处理接收到的数据
	 */
	protected abstract boolean handleReceivedData(UUID characteristicUUID,int status, byte[] data);
	
	/**
	 * Returns text form of the device address, paired with getStatusText for building log lines.
	 */
	protected abstract String getAddressText();
}
