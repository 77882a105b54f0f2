/*
 * Routes GATT events for a WeChat-protocol device into its session. Connecting sets the protocol
 * type and enables the FEC8 characteristic; once it is enabled, and if authentication is on, the
 * session moves from setting indications to the auth-response step. During that step each write
 * result sends the next queued packet until none remain; the step then advances, and the init
 * response runs only if init is enabled. Pedometer-service notifications go to the packet
 * receiver, and a disconnect releases the session, schedules a reconnect after 5000 ms, or
 * cancels.
 */
package com.calrovia.ble.device.callback;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.bluetooth.gatt.event.ConnectedEvent;
import com.calrovia.ble.core.WorkingStatus;
import com.calrovia.ble.core.log.LogDispatcher;
import com.calrovia.ble.core.log.LogLevel.LogType;
import com.calrovia.ble.device.ServiceUuids;
import com.calrovia.ble.device.gatt.WriteResult;
import com.calrovia.ble.device.protocol.ProtocolStep;
import com.calrovia.ble.device.worker.BaseGattCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * GATT
 *
 */
class WechatGattCallback extends BaseGattCallback {
	final WechatDeviceSession session;

	WechatGattCallback(WechatDeviceSession session) {
		this.session = session;
	}

	@Override
	public void onConnected(ConnectedEvent state) {
		session.protocolType = ProtocolType.WECHAT_WEIGHT_SCALE;

		List<String> uuidList = new ArrayList<String>();
		uuidList.add("FEC8");

		session.enableCharacteristics(uuidList, session.connectParams.getEnableType());

	}

	@Override
	public void onServicesDiscovered(String deviceID) {
		
		session.handleServicesDiscovered();
	}

	@Override
	public void onReadResult(UUID serviceUUID, UUID characterUUID, byte[] data) {
		// Reads outside the device-info service do not call processNext.
		if (ServiceUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUUID)) {
			session.parseDeviceInfo(serviceUUID, characterUUID, data);
			session.processNext();
		}
	}

	@Override
	public void onWriteResult(UUID serviceUUID, UUID characterUUID, byte[] data, WriteResult resultCode) {
		if (serviceUUID.equals(ServiceUuids.PEDOMETER_SERVICE_UUID_WECHAT)) {
			// Outside the auth-response step, every write to the pedometer service simply moves on
			// with processNext.
			if (session.currentStep != ProtocolStep.WRITE_AUTH_RESPONSE_FOR_WECHAT) {
				session.processNext();
				return;
			}

			// A non-null result from nextWritePacket(false) means more auth packets remain, so
			// writing continues; null means the response is complete.
			if (session.nextWritePacket(false) != null) {
				session.processNext();
				return;
			}

			// The step advances even when init is disabled, but nothing further is started here in
			// that case.
			session.currentStep = session.getNextStep();
			if (!session.initEnabled) {
				return;
			}

			if (session.currentStep == ProtocolStep.WRITE_INIT_RESPONSE_FOR_WECHAT) {
				session.handleProtocolStep(session.currentStep);
			}
		}
	}

	@Override
	public void onNotificationReceived(UUID serviceUUID, UUID characterUUID, byte[] data) {
		// Only pedometer-service notifications are forwarded, and the receiver gets the
		// characteristic UUID along with the bytes.
		if (serviceUUID.equals(ServiceUuids.PEDOMETER_SERVICE_UUID_WECHAT)) {
			session.packetReceiver.onDataReceived(characterUUID, data);
		}
	}

	@Override
	public void onConnectStateChanged(String addr, DeviceConnectState state) {
		session.updateConnectState(state);

		if (DeviceConnectState.DISCONNECTED == state) {

			if (session.isRequestDisconnect()) {
				session.setDisconnectStatus(DisconnectStatus.REQUEST);
				session.release();

			} else if (session.canReconnect(3, 2)) {
				if (session.gatt != null) {
					session.resetGatt();
					LogDispatcher.getInstance().logAction(session.macAddress, LogType.Abnormal_Disconnect, true, session.getConnectInfo(), null);
					session.workingStatus = WorkingStatus.FREE;
					session.handler.postDelayed(session.reconnectTask, 5000);
				}
			} else {
				String msg = "resume scan device[" + session.macAddress + "] ;lastCacheTime:" + session.getLastCacheTime();
				session.printLogMessage(session.getGeneralLogInfo(session.macAddress, msg, LogType.Cancel_Reconnect, null, true));
				session.setDisconnectStatus(DisconnectStatus.REQUEST);
				session.release();

				session.getDeviceCallback().onConnectCanceled(session.deviceInfo, session);
			}
		}

	}

	@Override
	public void onCharacteristicStatusChanged(CharacteristicStatus status,boolean requestCompleted,  UUID serviceUUID, UUID characterUUID) {
		// Finishing a disable moves straight to the next step. Finishing an enable sets the flag,
		// and the session advances only when auth is enabled and the step is still
		// SET_INDICATE_FOR_CHARACTERISTICS; the new step is handled only if it is one of the two
		// auth-response steps.
		if (CharacteristicStatus.DISABLE_DONE == status) {
			ProtocolStep syncStep = session.getNextStep();
			session.handleProtocolStep(syncStep);
		} else if (CharacteristicStatus.ENABLE_DONE == status) {
			session.characteristicsEnabled = true;
			if (session.authEnabled) {
				if (session.currentStep == ProtocolStep.SET_INDICATE_FOR_CHARACTERISTICS) {
					session.currentStep = session.getNextStep();
					if (session.currentStep == ProtocolStep.WRITE_AUTH_RESPONSE || session.currentStep == ProtocolStep.WRITE_AUTH_RESPONSE_FOR_WECHAT) {
						session.handleProtocolStep(session.currentStep);
					}

				}
			}
		}
	}

}
