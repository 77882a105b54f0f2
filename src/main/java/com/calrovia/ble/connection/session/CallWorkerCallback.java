/*
 * Turns the base connection's events into actions on its CallWorker, reading and writing the
 * worker's fields directly. An unrequested disconnect closes the GATT, marks the worker FREE and
 * schedules its reconnect after 5 s. Service discovery parses the protocol, filters the
 * characteristics to enable and runs the next step. Write acknowledgements pump the worker's write
 * queue. Incoming notifications from the ANCS service are dispatched by their third byte.
 */
package com.calrovia.ble.connection.session;

import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.gatt.info.GattServiceInfo;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.message.MessageSplitter;
import com.calrovia.ble.message.notify.MessageHelper;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.core.BleSessionManager;
import com.calrovia.ble.protocol.PacketCodec;
import com.calrovia.ble.protocol.ProtocolFactory;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.protocol.worker.ConnectStateListener;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;

import java.util.Queue;
import java.util.UUID;

class CallWorkerCallback extends ConnectStateListener {
	final CallWorker worker;

	CallWorkerCallback(CallWorker worker) {
		this.worker = worker;
	}

	@Override
	public void onDeviceReady(String address) {
		// Clears connection state when the device reports ready.
		worker.resetConnection();
	}

	@Override
	public void onConnectStateChanged(String address, DeviceConnectState state) {

		worker.onConnectStateChanged(state);

		// A requested disconnect ends the session. An unrequested one reconnects only if a GATT is
		// still held; with gatt null, nothing further happens.
		if (DeviceConnectState.DISCONNECTED == state) {
			if (worker.isDisconnectRequested()) {
				worker.handleDisconnect(DisconnectStatus.REQUEST);
				worker.disconnectGatt();
			} else {
				if (worker.gatt != null) {
					worker.closeGatt();
					EventReporter.getInstance().report(worker.deviceAddress, LogEventType.Abnormal_Disconnect, true, worker.getSessionInfo(), null);
					// FREE is required for the reconnect's connect call to pass the worker's state
					// check.
					worker.deviceState = DeviceState.FREE;
					worker.handler.postDelayed(worker.reconnectTask, 5000L);
				}
			}
		}
	}

	@Override
	public void onServicesDiscovered(GattServiceInfo message) {
		String msg = null;
		worker.stopTimers();
		worker.protocolType = ProtocolFactory.getInstance().parseProtocol(message.getGattServices());
		if (worker.protocolType != null && worker.protocolType != ProtocolType.UNKNOWN) {

			// A device configured as a WECHAT pedometer that turns out to speak A5 gets its step
			// queue rebuilt for A5 before the next step is taken.
			if (ProtocolType.WECHAT_CALL_PEDOMETER == worker.configuredProtocol || ProtocolType.WECHAT_PEDOMETER == worker.configuredProtocol) {
				if (ProtocolType.A5 == worker.protocolType) {
					worker.stepQueue = QueueFactory.createProtocolQueue(worker.protocolType);
					BleLogger.log(this, "Warning,reset the protocol process queue  >>>>", 3);
				}
			}
			// The enable list kept for the SET_INDICATE step is narrowed by protocol here and
			// later by call service.
			Queue uuids = UuidFormatter.filterCharacteristics(message.getEnableCharacteristics(), worker.protocolType);
			worker.gattServiceInfo.setEnableCharacteristics(uuids);
			msg = "protocol=" + worker.protocolType + "; enable list{" + UuidFormatter.describeQueue(uuids) + "}";
			worker.printLogMessage(worker.getGeneralLogInfo(worker.deviceAddress, msg, LogEventType.Data_Parse, null, true));
			ConnectStep step = worker.nextStep();
			worker.executeNextStep(step);
		} else {
			msg = "failed to parse device's protocol,services=" + (message.getGattServices() == null ? "null" : message.getGattServices().toString());
			worker.printLogMessage(worker.getGeneralLogInfo(worker.deviceAddress, msg, LogEventType.Warning_Message, null, true));
			// A null or UNKNOWN protocol cancels the session.
			worker.handleDisconnect(DisconnectStatus.CANCEL);
		}
	}

	@Override
	public void onDataReceived(UUID serviceUUID, UUID uuid, byte[] values, CharacteristicWriteType writeType) {
		if (serviceUUID.equals(BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID)) {
			// A non-null poll means a queued write is waiting, so it is sent. Otherwise a retry is
			// posted after 600 ms, and only without a handler is PUSH_CALL_MESSAGE reported as
			// changed.
			if (worker.pollMessage(false) != null) {
				worker.sendNext();
			} else if (worker.handler != null) {
				worker.handler.postDelayed(new RetryRunnable(this), 600);
			} else {
				worker.getPushCallback().onPacketProfileChanged(worker.deviceAddress, PacketProfile.PUSH_CALL_MESSAGE);
			}
		}
	}

	@Override
	public void onCharacteristicStatus(CharacteristicStatus status, boolean success, UUID serviceUUID, UUID uuid) {

		// characteristicsEnabled is set for any service, but only the ANCS service marks the
		// worker ready, moves it to WAITING_TO_RECEIVE_DATA and reports AVAILABLE.
		if (CharacteristicStatus.ENABLE_DONE == status) {
			worker.characteristicsEnabled = true;
			if (serviceUUID.equals(BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID)) {
				worker.notifyEnabled = true;
				worker.currentStep = ConnectStep.WAITING_TO_RECEIVE_DATA;
				worker.onConnectStateChanged(DeviceConnectState.CONNECTED_SUCCESS);
				if (worker.getEventCallback() != null) {
					worker.getEventCallback().onCallerServiceStateChanged(worker.deviceAddress, CallerServiceState.AVAILABLE);
				}
			}
		}
	}

	@Override
	public void onDeviceInfoRead(UUID serviceUUID, UUID uuid, byte[] responseData) {
		if (BleGattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUUID)) {
			// sendNext continues the queue after the device-info response is stored.
			worker.handleDeviceInfo(serviceUUID, uuid, responseData);
			worker.sendNext();
		}

	}

	@Override
	public void onNotifyData(UUID serviceUUID, UUID uuid, byte[] responseData) {
		if (serviceUUID.equals(BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID)) {
			// The byte at index 2 is masked to an unsigned value before comparing; for example a
			// byte of -96 gives -96 & 0xff = 160 = 0xa0.
			if ((responseData[2] & 0xff) == 0xa0) {

				BleLogger.log(this, "Receive data << " + ByteFormatter.toHexString(responseData)  + " >> from：" + UuidFormatter.format(uuid), 3);

				// The reply is built from the received packet and written back as a response
				// command.
				byte[] decryptedData = PacketCodec.buildResponse(responseData, BleSessionManager.getInstance().getContext());

				worker.sendAncsData(decryptedData, true, PacketProfile.PACKET_RESPONSE_COMMAND, CharacteristicWriteType.RESPONSE_CALL_MESSAGE);

			} else if ((responseData[2] & 0xff) == 0x04) {
				BleLogger.log(this, "data:" + ByteFormatter.toHexString(responseData), 3);

				worker.getPushCallback().onAppMessageReceived(worker.deviceAddress, MessageHelper.parseAppMessage(responseData));

			} else if ((responseData[2] & 0xff) == 0xa1) {
				// The packet is split into chunks, and each one is queued and sent in order.
				byte[][] data = MessageSplitter.getInstance().split(responseData);

				System.err.println("response:" + data);
				for (int i = 0; i < data.length; i++) {
					System.err.println("response[" + i + "]:" + ByteFormatter.toHexString(data[i]));
					worker.sendAncsData(data[i], true, PacketProfile.PACKET_RESPONSE_COMMAND, CharacteristicWriteType.RESPONSE_CALL_MESSAGE);
				}
			}

		}
	}

}
