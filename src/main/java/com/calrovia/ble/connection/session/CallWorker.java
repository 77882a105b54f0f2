/*
 * Keeps a connection to one device for its call and notification service and pushes call and
 * notification data to it. connect or connectDevice checks that the worker is FREE and the input
 * is usable, clears the per-session flags, and hands the work to the base connection together with
 * a CallWorkerCallback. The callback then drives executeNextStep, and once the notification
 * service's characteristics are enabled it sets notifyEnabled. Only then does handlePushCommand
 * write pushes through writeOrQueue followed by sendNext. Disconnects, connect timeouts and
 * reconnects, capped by retryCount, all end in handleDisconnect or notifyConnectResult.
 */
package com.calrovia.ble.connection.session;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Message;

import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PhoneStateMessage;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PhoneState;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.state.BleStateManager;
import com.calrovia.ble.gatt.info.GattMessage;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.push.setting.BasePushMessage;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.protocol.ProtocolFactory;
import com.calrovia.ble.protocol.connection.BleConnection;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.protocol.worker.BaseConnection;
import com.calrovia.ble.protocol.worker.ConnectStateListener;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;

import java.util.List;
import java.util.Queue;

/**
 * ANCS Worker
 */

@SuppressLint({ "DefaultLocale", "InlinedApi" })
public class CallWorker extends BaseConnection {

	// Set to true by the callback only when enabling finishes on the ANCS service; both push types
	// are refused while it is false. It is cleared on each connect, at the SET_INDICATE step and
	// in handleDisconnect.
	boolean notifyEnabled;

	// Counts reconnect attempts; reconnect refuses once it reaches 2, and only handleDisconnect
	// resets it. connect does not reset it, so the count carries across the connects that
	// reconnect starts itself.
	private int retryCount;
	// CALL_SERVICE from connect until the SET_INDICATE step switches it to ALL; isPushSupported
	// checks it together with protocolType.
	GattServiceType serviceType;
	private BluetoothDevice bluetoothDevice;
	// Remembered with connectByDevice and bluetoothDevice so that reconnect repeats the same kind
	// of connect that was used before.
	private boolean forceConnect;
	private boolean connectByDevice;
	// The protocol parsed from the discovered services by the callback, as distinct from
	// configuredProtocol, which is read from deviceInfo at connect time; the callback compares the
	// two.
	ProtocolType protocolType;

	ProtocolType configuredProtocol;

	public CallWorker(final String deviceAddress, final LsDeviceInfo deviceInfo, final Context context) {
		super(deviceAddress);
		super.initialize(deviceAddress, deviceInfo, context);
		this.retryCount = 0;
		this.forceConnect = false;
		this.connectByDevice = false;
		this.stepQueue = null;
		this.currentItem = null;
		this.notifyEnabled = false;
	}

	@Override
	public DeviceConnectState getConnectState() {
		return connectState;
	}

	@Override
	public void setEventCallback(final BleEventCallback listener) {
		this.eventCallback = listener;
	}

	// One listener instance is passed to the base connect on both connect paths; it works directly
	// on this worker's package-private fields.
	private ConnectStateListener callback = new CallWorkerCallback(this);

	@Override
	public void connect(final String address, final Queue flow, final DeviceState deviceState) {
		// Only a FREE worker may connect. The callback sets deviceState to FREE before it
		// schedules a reconnect, which lets the reconnect's call pass this check.
		if (DeviceState.FREE != this.deviceState) {
			String errorMsg = "failed to send connect device request,status error=" + this.deviceState;
			super.printLogMessage(super.getGeneralLogInfo(deviceInfo.getMacAddress(), errorMsg, LogEventType.Warning_Message, null, false));
			return;
		}
		// checkBluetoothAddress accepts only upper-case hex with colons, so a lower-case address
		// is rejected here, and nothing is changed.
		if (!BluetoothAdapter.checkBluetoothAddress(address) || flow == null) {
			String errorMsg = "failed to send connect device request with address=" + address;
			super.printLogMessage(super.getGeneralLogInfo(deviceInfo.getMacAddress(), errorMsg, LogEventType.Warning_Message, null, false));
			return;
		}
		this.serviceType = GattServiceType.CALL_SERVICE;
		super.protocolCommand = null;
		super.characteristicsEnabled = false;
		this.connectByDevice = false;
		this.notifyEnabled = false;
		// valueOf throws if the stored protocol string matches no ProtocolType constant, so the
		// base connect is never reached in that case.
		this.configuredProtocol = ProtocolType.valueOf(deviceInfo.getProtocolType());
		super.connect(address, flow, this.callback, deviceState);
	}

	@Override
	public void connectDevice(final BluetoothDevice bluetoothDevice, final Queue flow, final boolean force, final DeviceState deviceState) {
		if (DeviceState.FREE != this.deviceState) {
			String errorMsg = "failed to send connect device request,status error=" + this.deviceState;
			super.printLogMessage(super.getGeneralLogInfo(deviceInfo.getMacAddress(), errorMsg, LogEventType.Warning_Message, null, false));
			return;
		}
		if (bluetoothDevice == null || bluetoothDevice.getAddress() == null || flow == null) {
			String errorMsg = "failed to send connect device request with BluetoothDevice=" + bluetoothDevice;
			super.printLogMessage(super.getGeneralLogInfo(deviceInfo.getMacAddress(), errorMsg, LogEventType.Warning_Message, null, false));
			return;
		}
		this.serviceType = GattServiceType.CALL_SERVICE;
		this.forceConnect = force;
		super.protocolCommand = null;
		super.characteristicsEnabled = false;
		this.bluetoothDevice = bluetoothDevice;
		this.configuredProtocol = ProtocolType.valueOf(deviceInfo.getProtocolType());
		this.connectByDevice = true;
		this.notifyEnabled = false;
		super.connect(bluetoothDevice.getAddress(), flow, this.callback, deviceState);
	}

	@Override
	public void disconnect() {
		// Timers are stopped first so that no timeout fires while the connection is torn down;
		// REQUEST then makes handleDisconnect skip notifyDisconnect.
		super.stopTimers();
		super.disconnectGatt();
		super.closeGatt();
		this.handleDisconnect(DisconnectStatus.REQUEST);
	}

	@Override
	protected void handleMessage(Message msg) {

	}

	@Override
	public String getDeviceId() {
		return deviceAddress;
	}

	// Reports UNAVAILABLE for every failure or disconnect. While SYNCING in the CONNECT_DEVICE or
	// SET_INDICATE step, it returns without the device-state event. Otherwise it forwards only
	// success, disconnected and failed.
	void onConnectStateChanged(DeviceConnectState state) {
		super.setConnectState(state);
		if (DeviceConnectState.CONNECTED_FAILED == state || DeviceConnectState.DISCONNECTED == state) {
			if (super.getEventCallback() != null) {
				super.getEventCallback().onCallerServiceStateChanged(deviceAddress, CallerServiceState.UNAVAILABLE);
			}
			if (super.deviceState == DeviceState.SYNCING && (super.currentStep == ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS || super.currentStep == ConnectStep.CONNECT_DEVICE)) {
				return;
			}

		}
		if ((DeviceConnectState.CONNECTED_SUCCESS == state || DeviceConnectState.DISCONNECTED == state || DeviceConnectState.CONNECTED_FAILED == state) && super.getEventCallback() != null) {
			super.getEventCallback().onDeviceConnectStateChanged(this.getDeviceId(), state, this);
		}
	}

	@SuppressLint("NewApi")
	void handleDisconnect(DisconnectStatus _disconnectStatus) {
		super.stopTimers();
		this.connectByDevice = false;
		this.retryCount = 0;
		if (this.notifyEnabled && super.getEventCallback() != null) {
			this.notifyEnabled = false;
			super.getEventCallback().onCallerServiceStateChanged(deviceAddress, CallerServiceState.UNAVAILABLE);
		}

		if (DisconnectStatus.REQUEST != _disconnectStatus) {
			super.notifyDisconnect(_disconnectStatus);
		}
	}

	// For RINGING, the number is split into hex strings and each one is queued; a single sendNext
	// then starts the queue, and later packets follow through the callback's onDataReceived. Any
	// other phone state writes one fixed command.
	private void sendCallMessage(String phoneNumber, PhoneState phoneState) {

		if (PhoneState.RINGING == phoneState) {
			List<String> packages = BleConnection.splitCallMessage(phoneNumber);
			if (packages != null) {
				for (String str : packages) {
					writeOrQueue(ByteFormatter.hexToBytes(str), BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID, BleGattUuids.PEDOMETER_ANCS_WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, PacketProfile.PUSH_CALL_MESSAGE, CharacteristicWriteType.RESPONSE_CALL_MESSAGE);
				}
				sendNext();
			} else {
				// Reached when splitCallMessage returns null, so nothing is queued or sent.
				BleLogger.log(this, "Warning,failed to send telephony call message to device..reason call message" + packages, 1);
			}
		} else {
			byte[] command = new byte[] { 0x01, 0x04, 0x01, 0x02, 0x00, 0x03 };
			writeOrQueue(command, BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID, BleGattUuids.PEDOMETER_ANCS_WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, PacketProfile.PUSH_CALL_MESSAGE, CharacteristicWriteType.RESPONSE_CALL_MESSAGE);
			sendNext();
		}
	}

	@Override
	public void onPushMessage(final BasePushMessage push) {
		// A push sent before the connection reports CONNECTED_SUCCESS is not queued; the push
		// callback gets result code 7 instead.
		if (push == null || push.getPushType() == null) {
			return;
		}
		super.printLogMessage(super.getPrintLogInfo("on push command notify with obj >>" + push.toString(), 3));
		if (DeviceConnectState.CONNECTED_SUCCESS == connectState) {
			handlePushCommand(push);
		} else {
			super.getPushCallback().onPacketProfileReceived(deviceAddress, push.getPushType(), 7);
		}
	}

	// Synchronized so that pushes from several threads enter the write queue one at a time. A
	// supported push type other than these two is dropped without any report, and an unsupported
	// one reports code 8.
	private synchronized void handlePushCommand(BasePushMessage push) {
		byte[] packetData = null;
		String errorMsg = "";
		// push message type
		PacketProfile type = push.getPushType();
		if (ProtocolFactory.isPushSupported(protocolType, serviceType, type)) {
			if (PacketProfile.PUSH_ANCS_MESSAGE == type) {
				if (notifyEnabled) {
					packetData = push.getPushData();
					sendAncsData(packetData, true, type, CharacteristicWriteType.RESPONSE_CALL_MESSAGE);
				} else {
					errorMsg = "no permission to send ancs message to device,characteristic no enable...";
					super.printLogMessage(super.getGeneralLogInfo(deviceAddress, errorMsg, LogEventType.Warning_Message, null, true));
				}
			} else if (PacketProfile.PUSH_CALL_MESSAGE == type) {
				if (notifyEnabled) {
					PhoneStateMessage phoneStateMessage = push.getPhoneStateMessage();
					sendCallMessage(phoneStateMessage.getCallNumber(), phoneStateMessage.getPhoneState());
				} else {
					errorMsg = "no permission to send call message to device,characteristic no enable...";
					super.printLogMessage(super.getGeneralLogInfo(deviceAddress, errorMsg, LogEventType.Warning_Message, null, true));
				}
			}
		} else {
			errorMsg = "no permission to write push command to device with protocol =" + protocolType;
			super.printLogMessage(super.getPrintLogInfo(errorMsg, 1));
			super.getPushCallback().onPacketProfileReceived(deviceAddress, type, 8);
		}
	}

	@SuppressLint("InlinedApi")
	synchronized void sendAncsData(byte[] data, boolean isRequest, PacketProfile type, CharacteristicWriteType writeType) {
		writeOrQueue(data, BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID, BleGattUuids.PEDOMETER_ANCS_WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, type, writeType);
		sendNext();
	}

	// Called by the callback after service discovery with the next step from the base queue.
	// Completion of the indicate step arrives later through onCharacteristicStatus.
	void executeNextStep(ConnectStep step) {
		if (step == null) {
			String errorMsg = "failed to execute next step,is null..";
			super.printLogMessage(super.getGeneralLogInfo(null, errorMsg, LogEventType.Warning_Message, null, true));
			return;
		}
		switch (step) {

		case READ_DEVICE_INFO:
			// Device info is not read here; the step is passed over by moving straight on to the
			// following one.
			this.executeNextStep(super.nextStep());
			break;

		case SET_INDICATE_FOR_CHARACTERISTICS:
			super.protocolCommand = null;
			this.notifyEnabled = false;
			super.characteristicsEnabled = false;
			this.serviceType = GattServiceType.ALL;
			// Enables only the characteristics that belong to the call service, from the list the
			// callback already filtered by protocol.
			enableCharacteristics(null, UuidFormatter.filterCharacteristics(super.gattServiceInfo.getEnableCharacteristics(), GattServiceType.CALL_SERVICE));
			break;

		case WAITING_TO_RECEIVE_DATA:
			BleLogger.log(this, "waiting to receive the measure data ...", 2);
			break;

		// Any step this worker does not handle ends the session as CANCEL.
		default:
			String errorMsg = "undefine next step:" + this.getSessionInfo();
			super.printLogMessage(super.getGeneralLogInfo(deviceAddress, errorMsg, LogEventType.Warning_Message, null, true));
			this.handleDisconnect(DisconnectStatus.CANCEL);
			break;
		}
	}

	@Override
	public DeviceUpgradeStatus getUpgradeStatus() {

		return null;
	}

	// Ends a failed connect or reconnect: releases the GATT and timers, then reports the protocol
	// state as false. Without an event callback it only logs.
	private void notifyConnectResult() {
		super.closeGatt();
		super.stopTimers();
		if (super.eventCallback == null) {
			String errorMsg = "failed to callback message process result...";
			super.printLogMessage(super.getGeneralLogInfo(deviceAddress, errorMsg, LogEventType.Warning_Message, null, true));
			return;
		}
		super.eventCallback.onProtocolStateChanged(this, false);
		return;
	}

	@Override
	protected void onWriteTimeout(GattMessage message) {

	}

	@Override
	protected void onReadCharacterTimeout(GattMessage message) {
	}

	@Override
	protected void onIndicateTimeout(GattMessage message) {

	}

	@Override
	public int getReconnectCount() {
		return retryCount;
	}

	@Override
	protected void reconnect() {
		// The checks run in this order: Bluetooth off, disconnect requested, retry cap. Each one
		// ends the attempt through notifyConnectResult. Example: first drop 0→1, second 1→2, third
		// refused.
		if (BleStateManager.getInstance().isBluetoothEnabled() == false) {
			String errorMsg = "failed to reconnect message worker,bluetooth unavailiable:" + LsBleManager.currentBluetoothState;
			super.printLogMessage(super.getSupperLogInfo(deviceAddress, errorMsg, LogEventType.Reconnect_Message, null, false));
			this.notifyConnectResult();
			return;
		}
		if (super.isDisconnectRequested()) {
			handleDisconnect(DisconnectStatus.REQUEST);
			super.disconnectGatt();
			this.notifyConnectResult();
			return;
		}
		if (this.retryCount >= 2) {
			String errorMsg = "no permission to reconnect message worker >>" + this.retryCount;
			super.printLogMessage(super.getGeneralLogInfo(deviceAddress, errorMsg, LogEventType.Reconnect_Message, null, true));
			this.notifyConnectResult();
			return;
		}
		// The old connection state is reset before counting and starting a fresh connect.
		super.resetConnection();

		this.retryCount++;
		String errorMsg = "reconnect message worker[" + deviceAddress + "]; count=" + this.retryCount;
		super.printLogMessage(super.getGeneralLogInfo(deviceAddress, errorMsg, LogEventType.Reconnect_Message, null, true));

		// A new data-sync queue is built for each attempt, so steps begin again from the start.
		Queue flow = QueueFactory.createDataSyncQueue(deviceInfo);
		if (this.connectByDevice) {
			// The device path and the address path both force SYNCING.
			connectDevice(this.bluetoothDevice, flow, this.forceConnect, DeviceState.SYNCING);
		} else {
			this.connect(deviceAddress, flow, DeviceState.SYNCING);
		}
	}

	@Override
	protected void handleConnectTimeout() {
		if (BleStateManager.getInstance().isBluetoothEnabled() == false) {
			String errorMsg = "connection timeout[" + deviceAddress + "]; bluetooth unavailiable:" + LsBleManager.currentBluetoothState;
			super.printLogMessage(super.getSupperLogInfo(deviceAddress, errorMsg, LogEventType.Reconnect_Message, null, false));
			this.notifyConnectResult();
			return;
		}
		String errorMsg = "failed to create message worker,connection timeout";
		super.printLogMessage(super.getGeneralLogInfo(deviceAddress, errorMsg, LogEventType.Connect_Timeout, null, true));
		super.disconnectGatt();
		this.notifyConnectResult();
	}

}
