package com.calrovia.ble.pairing;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.gatt.info.GattServiceInfo;
import com.calrovia.ble.protocol.ProtocolFactory;
import com.calrovia.ble.protocol.worker.ConnectStateListener;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.UUID;

/**
 * The GATT events of a PairingConnection: the device's pushes go to the pairing by their first
 * byte (0xA0 password, 0xA1 random number, 0x83 user-list entry), each finished write moves the
 * steps on, and a link the device drops ends the pairing where that is its last step, or is
 * connected again (as is one that fails to come up).
 */
class ConnectStateHandler extends ConnectStateListener {

	final PairingConnection owner;

	ConnectStateHandler(PairingConnection connection) {
		this.owner = connection;
	}

	@Override
	public void onDeviceReady(String macAddress) {
		owner.resetConnection();
	}

	@Override
	public void onConnectStateChanged(String macAddress, DeviceConnectState state) {
		owner.notifyConnectState(state);
		// A link that never came up is retried like one that was lost.
		boolean lost = DeviceConnectState.DISCONNECTED == state || DeviceConnectState.CONNECTED_FAILED == state;
		if (!lost || owner.isDisconnectRequested()) {
			return;
		}
		owner.cancelCallbacks();
		owner.closeGatt();
		if (DeviceState.PAIRING != owner.deviceState) {
			return;
		}
		// The device drops the link itself once the pairing (or the maintenance command) is done.
		if (ConnectStep.PROCESSING_PAIRED_RESULTS == owner.currentStep || ConnectStep.WAITING_FOR_DISCONNECT == owner.currentStep) {
			owner.executeStep(owner.currentStep);
		} else {
			EventReporter.getInstance().report(owner.macAddress, LogEventType.Abnormal_Disconnect, true, owner.getSessionInfo(), null);
			owner.handler.post(owner.reconnectRunnable);
		}
	}

	@Override
	public void onServicesDiscovered(GattServiceInfo serviceInfo) {
		owner.serviceUuid = (UUID) serviceInfo.getGattServices().get(0);
		owner.protocolType = ProtocolFactory.getInstance().resolveProtocolType(serviceInfo.getGattServices());
		if (ProtocolType.UNKNOWN == owner.protocolType) {
			BleLogger.log(this, "Error,failed to get device protocol..." + serviceInfo.getGattServices(), 1);
			owner.handleDisconnect(DisconnectStatus.CANCEL);
			return;
		}
		owner.notifyConnectState(DeviceConnectState.CONNECTED_SUCCESS);
		owner.executeStep(owner.nextStep());
	}

	@Override
	public void onDataReceived(UUID serviceUuid, UUID characteristicUuid, byte[] data, CharacteristicWriteType writeType) {
		owner.advanceStep();
	}

	@Override
	public void onCharacteristicStatus(CharacteristicStatus status, boolean success, UUID serviceUuid, UUID characteristicUuid) {
		if (CharacteristicStatus.READ_DONE == status) {
			owner.executeStep(owner.nextStep());
		} else if (CharacteristicStatus.ENABLE_DONE == status) {
			owner.characteristicsEnabled = true;
			owner.handleCharacteristicStatus(status);
		}
	}

	@Override
	public void onDeviceInfoRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
		owner.handleDeviceInfo(serviceUuid, characteristicUuid, data);
		owner.sendNext();
	}

	@Override
	public void onNotifyData(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
		BleLogger.log(this, "receive push data " + ByteFormatter.toHexString(data), 3);
		if (data[0] == (byte) 0xA0) {
			owner.savePassword(data);
		} else if (data[0] == (byte) 0xA1) {
			owner.saveRandomNumber(data);
		} else if (data[0] == (byte) 0x83) {
			owner.onUserListItemReceived(data);
		}
	}
}
