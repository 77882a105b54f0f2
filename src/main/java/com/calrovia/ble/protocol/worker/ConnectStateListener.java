package com.calrovia.ble.protocol.worker;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.gatt.info.GattServiceInfo;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;

import java.util.UUID;

/**
 * The GATT events a BaseConnection hands to its session, one listener a connect. The UUIDs are
 * always given as (service, characteristic).
 */
public abstract class ConnectStateListener {

	/** A connect attempt to the device starts: the state of an earlier link is stale. */
	public abstract void onDeviceReady(String macAddress);

	/** The link came up (CONNECTED_GATT), failed to come up (CONNECTED_FAILED) or went down (DISCONNECTED). */
	public abstract void onConnectStateChanged(String macAddress, DeviceConnectState connectState);

	/** The device's services are discovered. */
	public abstract void onServicesDiscovered(GattServiceInfo serviceInfo);

	/** A characteristic write completed, with the bytes written and the write's type. */
	public abstract void onDataReceived(UUID serviceUuid, UUID characteristicUuid, byte[] data, CharacteristicWriteType writeType);

	/**
	 * A characteristic step completed: each descriptor write (ENABLE_CHARACTERISTIC,
	 * DISABLE_CHARACTERISTIC), and the end of a batch of reads, enables or disables (READ_DONE,
	 * ENABLE_DONE, DISABLE_DONE).
	 */
	public abstract void onCharacteristicStatus(CharacteristicStatus status, boolean success, UUID serviceUuid, UUID characteristicUuid);

	/** A characteristic read answered this value. */
	public abstract void onDeviceInfoRead(UUID serviceUuid, UUID characteristicUuid, byte[] data);

	/** The device notified or indicated this value. */
	public abstract void onNotifyData(UUID serviceUuid, UUID characteristicUuid, byte[] data);
}
