/*
 * Drives one PedometerConnection's connect sequence from GATT events, reading and writing that
 * connection's fields directly. After service discovery it picks the device protocol, builds the
 * packet writer, the step queue and the characteristic queue. For a bound device it then starts
 * the step sequence; for an unbound one it disables characteristics instead. Later write, read,
 * notify and characteristic-status events either move currentStep forward or call sendNext to keep
 * queued work going. While an upgrade is running, write, read and notify events are only logged. A
 * disconnect can reset the reconnect count and then always resumes reconnecting.
 */
package com.calrovia.ble.connection.session;

import android.os.Message;

import com.calrovia.ble.callback2.DeviceManager;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.core.BleSessionManager;
import com.calrovia.ble.protocol.PacketCodec;
import com.calrovia.ble.protocol.ProtocolFactory;
import com.calrovia.ble.protocol.connection.BleConnection;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.protocol.worker.ConnectStateListener;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.bean.constant.RealtimeHeartRateDataSyncState;
import com.calrovia.ble.bean.constant.TimePeriod;
import com.calrovia.ble.gatt.info.GattMessage;
import com.calrovia.ble.gatt.info.GattServiceInfo;
import com.calrovia.ble.message.MessageSplitter;
import com.calrovia.ble.message.notify.MessageHelper;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

class PedometerGattCallback extends ConnectStateListener {
	
	/**
	 * Every callback below works on this connection's fields in place, such as currentStep,
	 * stepQueue, packetWriter and sequenceNo, so any change to their meaning affects both this
	 * class and the protocol handler.
	 */
	final PedometerConnection protocol;
	PedometerGattCallback(PedometerConnection protocol) {
		super();
		this.protocol = protocol;
	}
	
	@Override
	public void onDeviceReady(String bluetoothAddress) {
		protocol.resetConnection();
	}

	@Override
	public void onConnectStateChanged(String bluetoothAddress, DeviceConnectState state) {
		
		// The state is recorded for every change, not only for DISCONNECTED.
		protocol.updateConnectState(state); // update current connect state
		if (DeviceConnectState.DISCONNECTED == state) {
			// The reconnect count is cleared only when UuidFormatter classifies the span from
			// lastConnectTime to now as PERIOD_MAX; otherwise the existing count carries into
			// resumeReconnect.
			if(UuidFormatter.getTimePeriod(protocol.lastConnectTime, System.currentTimeMillis()) == TimePeriod.PERIOD_MAX) {
				protocol.resetReconnectCount();
			}
			protocol.resumeReconnect(); // try to reconnect
		}
	}
	
	@Override
	public void onServicesDiscovered(GattServiceInfo serviceInfo) {
		// parse device protocol... 
		protocol.deviceProtocol = ProtocolFactory.getInstance().parseProtocol(serviceInfo.getGattServices());
		// On UNKNOWN the services, or "null", are logged and the link is cancelled, so no packet
		// writer, step queue or characteristic queue is built for it.
		if(protocol.deviceProtocol == ProtocolType.UNKNOWN) {
			String remark = "failed to parse device protocol,service=" 
					+ (serviceInfo.getGattServices() == null ? "null" : serviceInfo.getGattServices().toString());
            protocol.printLogMessage(protocol.getGeneralLogInfo(protocol.deviceAddress, remark, LogEventType.Warning_Message, null, true));
            protocol.handleDisconnect(DisconnectStatus.CANCEL);
		}
		else {
			protocol.deviceInfo.setProtocolType(protocol.deviceProtocol.toString());
			// A new writer replaces any earlier one on every discovery; onNotifyData and the
			// protocol handler both use it.
			protocol.packetWriter = new BleConnection(protocol.deviceAddress, protocol.dataCallback);
			if(ProtocolType.A5 == protocol.deviceProtocol) {
				// The service type is widened to ALL only for an A5 device when the configured
				// protocolType is one of the two WeChat kinds.
				if(ProtocolType.WECHAT_CALL_PEDOMETER == protocol.protocolType
						|| ProtocolType.WECHAT_PEDOMETER == protocol.protocolType) {
					 // WECHAT protocol devices use all service types.
					 protocol.gattServiceType = GattServiceType.ALL;
					 BleLogger.log(this,"Warning,reset enable gatt service type  >>>>" + protocol.gattServiceType,3);
				}
				protocol.stepQueue = QueueFactory.createProtocolQueue(ProtocolType.A5);
				BleLogger.log(this,"Warning,reset the protocol process queue  >>>>",3);
			}
			else {
				// Any parsed protocol other than A5 gets the WECHAT_PEDOMETER step queue.
				protocol.stepQueue = QueueFactory.createProtocolQueue(ProtocolType.WECHAT_PEDOMETER);
				BleLogger.log(this,"Warning,reset the protocol process queue  >>>>",3);
			}
			
			// update the characteristics queue
			Queue queue = UuidFormatter.filterCharacteristics(serviceInfo.getEnableCharacteristics(),protocol.deviceProtocol);
			// The filtered queue is stored on the connection and is also passed to
			// disableCharacteristics in the unbound branch.
			protocol.characteristicQueue = queue;
			String value = "protocol=" + protocol.deviceProtocol + "; characteristics{" + UuidFormatter.describeQueue(queue) + "}"
							+ "; type=" + protocol.gattServiceType;
			protocol.printLogMessage(protocol.getGeneralLogInfo(protocol.deviceAddress, value, LogEventType.Data_Parse, null, true));

			// Only bound devices begin the step sequence here; for unbound ones the listed command
			// ids and the queue go to disableCharacteristics, and no step is run.
			if(DeviceManager.getInstance().isBound(protocol.deviceAddress)) {
				ConnectStep step = protocol.nextStep();
				protocol.handleProtocolStep(step);
			}
			else {
				List<String> commands = new ArrayList<String>();
				commands.add("A501");
				commands.add("FEC8");
				protocol.disableCharacteristics(commands,queue);
			}
		}
	}

	@Override
	public void onDataReceived(UUID characteristicUUID, UUID serviceUUID,byte[] value, CharacteristicWriteType type) {
		if(CharacteristicWriteType.RESPONSE_PUSH_COMMAND == type) { // 要求发送本地通知到应用端
			// This runs before the upgrade check, so push data is forwarded even during an
			// upgrade. It uses the sequenceNo last set by the protocol handler.
			protocol.getPushCallback().onRawDataReceived(protocol.deviceAddress, value, characteristicUUID,serviceUUID, protocol.sequenceNo);
		}
		// While upgrading, the write event is only logged: no step moves and sendNext is not
		// called.
		if(DeviceUpgradeStatus.UPGRADING == protocol.upgradeStatus) {
			String remark = "undefine characteristic write event,status error >> " + protocol.upgradeStatus;
			protocol.printLogMessage(protocol.getSupperLogInfo(protocol.deviceAddress, remark, LogEventType.Upgrade_Message, null, true));
			return;
		}
		if(characteristicUUID.equals(BleGattUuids.PEDOMETER_SERVICE_UUID_A5)) {
			// Completing the A5 auth response write is what marks the link CONNECTED_SUCCESS
			// before the next step runs.
			if(protocol.currentStep == ConnectStep.WRITE_AUTH_RESPONSE) {
				protocol.updateConnectState(DeviceConnectState.CONNECTED_SUCCESS);
				ConnectStep connectStep = protocol.nextStep();
				protocol.handleProtocolStep(connectStep);
			}
			else {
				protocol.sendNext(); // continue to run the job cycle
			}
		}
		else if(characteristicUUID.equals(BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT)) {
			if(protocol.currentStep == ConnectStep.WRITE_AUTH_RESPONSE_FOR_WECHAT) {
				GattMessage gattMsg = protocol.pollMessage(false);
				// If the polled message is the WeChat auth response, the queue just continues;
				// otherwise the step moves on below.
				if(gattMsg != null && gattMsg.getDataPacket() != null && CharacteristicWriteType.RESPONSE_WECHAT_AUTH == gattMsg.getDataPacket().getPacketFormat()) {
					protocol.sendNext();
				}
				else {
					protocol.currentStep = protocol.nextStep(); // 请注意这里进行了步骤重置
					// The advanced step is run at once only when WeChat init is done and it is
					// WRITE_INIT_RESPONSE_FOR_WECHAT; in every other case it is only stored and
					// waits for a later event.
					if(protocol.wechatInitDone && protocol.currentStep == ConnectStep.WRITE_INIT_RESPONSE_FOR_WECHAT) {
						protocol.handleProtocolStep(protocol.currentStep);
					}
				}
			}
			else {
				protocol.sendNext();
			}
		}
		else if(characteristicUUID.equals(BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID)) {
			protocol.sendNext();
		}
	}

	@Override
	public void onCharacteristicStatus(CharacteristicStatus status, boolean characteristicEnabled,UUID characteristicUUID, UUID serviceUUID) {
		// Each status is sent to a different connection hook: DISABLE_DONE to
		// onCharacteristicWrite, ENABLE_DONE to onCharacteristicRead, and READ_DONE to sendNext.
		if(CharacteristicStatus.DISABLE_DONE == status) { 
			protocol.onCharacteristicWrite(status,characteristicUUID,serviceUUID);
		}
		else if(CharacteristicStatus.ENABLE_DONE == status) {
			protocol.onCharacteristicRead(status,characteristicUUID,serviceUUID);
		}
		else if(CharacteristicStatus.READ_DONE == status) {
			protocol.sendNext();
		}
		else if((CharacteristicStatus.ENABLE_CHARACTERISTIC == status && characteristicUUID != null && characteristicUUID.equals(BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID))) {
			protocol.notifyEnabled = true;
			// A CALL_SERVICE-only link that has not authenticated counts as connected once notify
			// is enabled, and then waits for data. In that case the caller-service callback is
			// skipped.
			if(!protocol.authenticated && protocol.gattServiceType == GattServiceType.CALL_SERVICE) { 
				// update the device connection status online
				 protocol.updateConnectState(DeviceConnectState.CONNECTED_SUCCESS);
				 protocol.currentStep = ConnectStep.WAITING_TO_RECEIVE_DATA;
				 return;
			}
			if(protocol.getEventCallback() != null) {
				protocol.getEventCallback().onCallerServiceStateChanged(protocol.deviceAddress, CallerServiceState.AVAILABLE);
			}
		}

	}
	
	@Override
	public void onDeviceInfoRead(UUID characteristicUUID, UUID serviceUUID,byte[] value) {
		if(DeviceUpgradeStatus.UPGRADING == protocol.upgradeStatus) {
			String remark = "undefine characteristic read event,status error >> " + protocol.upgradeStatus;
			protocol.printLogMessage(protocol.getSupperLogInfo(protocol.deviceAddress, remark, LogEventType.Upgrade_Message, null, true));
			return;
		}
		if (BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID.equals(characteristicUUID)) {
			// Only ANCS reads are handed to the handler, tagged arg1 = 3 with the raw bytes.
			// sendNext runs for every read outside an upgrade.
			Message msg = protocol.handler.obtainMessage();
			msg.arg1 = 3;
			msg.obj = value;
			protocol.handler.sendMessage(msg);
		}
		protocol.sendNext();
	}

	@Override
	public void onNotifyData(UUID characteristicUUID, UUID serviceUUID,byte[] value) {
		if(DeviceUpgradeStatus.UPGRADING == protocol.upgradeStatus) {
			String remark = "undefine characteristic change event,status error >> " + protocol.upgradeStatus;
			protocol.printLogMessage(protocol.getSupperLogInfo(protocol.deviceAddress, remark, LogEventType.Upgrade_Message, null, true));
			return;
		}
		// A5 notify bytes go to the packet writer with the "AA01" tag, and WeChat bytes go to
		// handleReceivedData. The parsed packets come back through the connection's data callback.
		if(characteristicUUID.equals(BleGattUuids.PEDOMETER_SERVICE_UUID_A5)) {
			protocol.packetWriter.write(serviceUUID,value,"AA01");
		}
		else if(characteristicUUID.equals(BleGattUuids.STANDARD_HEART_RATE_SERVICE_UUID)) {
			// Heart-rate notifies are forwarded as a hex string only while sync is START; in any
			// other state they are logged as an exception and dropped.
			if(RealtimeHeartRateDataSyncState.START != protocol.heartRateSyncState) {
				// might be expired data ...
				String value1 = "failed to callback realtime heart rate data...";
				protocol.printLogMessage(protocol.getGeneralLogInfo(protocol.logTag, value1, LogEventType.Program_Exception, null, true));
				return;
			}
			protocol.getEventCallback().onCharacteristicChanged(protocol.deviceInfo, ByteFormatter.toHexString(value),characteristicUUID,serviceUUID);
			
		}
		else if(characteristicUUID.equals(BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT)) {
			protocol.packetWriter.handleReceivedData(serviceUUID, value);
		}
		else if (characteristicUUID.equals(BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID)) {
			// The byte at index 2 picks the action, so value must hold at least three bytes. 0xA0
			// builds and writes a response, 0x04 parses an app message, and 0xA1 splits the frame.
			// Any other value is ignored.
			if((value[2] & 0xFF) == 0xA0){
				String remark = "request hang up now....";
				protocol.printLogMessage(protocol.getGeneralLogInfo(protocol.deviceAddress,remark, LogEventType.Warning_Message, null, true));
				byte[] datas = PacketCodec.buildResponse(value, BleSessionManager.getInstance().getContext());
				protocol.writePacket(datas,true, PacketProfile.PACKET_RESPONSE_COMMAND, CharacteristicWriteType.RESPONSE_CALL_MESSAGE);
			} else if ((value[2] & 0xFF) == 0x04) {
				protocol.getPushCallback().onAppMessageReceived(protocol.deviceAddress,MessageHelper.parseAppMessage(value));
			} else if ((value[2] & 0xFF) == 0xA1) {// 拆包
				MessageSplitter parser = MessageSplitter.getInstance();
				byte[][] datas = parser.split(value);
				// Each split chunk is written in array order as a response call-message packet.
				for (int i = 0; i < datas.length; i++) {
					protocol.writePacket(datas[i], true, PacketProfile.PACKET_RESPONSE_COMMAND, CharacteristicWriteType.RESPONSE_CALL_MESSAGE);
				}
			}
		}
	}

}
