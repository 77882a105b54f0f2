/*
 * Handles GATT events for a pedometer connection and drives its handshake through
 * PedometerConnection fields, with measureHandler holding the current step. Service discovery
 * parses the protocol, picks an A5 or WeChat message queue and copies the filtered characteristics
 * into several queues. It then starts the handshake for a bound device, or disables two
 * characteristics for an unbound one. Notifications are routed by service: A5 and WeChat data go
 * to packetWriter, heart-rate data goes to the protocol config, and call-service data is answered
 * or parsed by the byte at index 2. Each completed write either advances the step or sends the
 * next queued response. Reads, writes and notifications are ignored while an upgrade is running.
 */
package com.calrovia.ble.device.session;

import android.os.Message;

import com.calrovia.ble.callback2.DeviceManager;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.report.LogEventType;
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
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.protocol.PacketCodec;
import com.calrovia.ble.protocol.ProtocolFactory;
import com.calrovia.ble.protocol.packet.BleCommand;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;
import com.calrovia.ble.gatt.GattEventListener;
import com.calrovia.ble.bluetooth.gatt.model.GattCharacteristicInfo;
import com.calrovia.ble.message.MessageSplitter;
import com.calrovia.ble.message.notify.MessageHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

class DeviceGattCallback implements GattEventListener {

	/**
	 * Session whose fields this callback reads and changes; the callback holds no state of its
	 * own.
	 */
	final PedometerConnection manager;
	
	DeviceGattCallback(PedometerConnection session) {
		this.manager = session;
	}

	@Override
	public void onCharacteristicStatus(final CharacteristicStatus status, boolean isNotificationUUID, UUID service, UUID characteristic) {
		// On a call-service-only session that has not authenticated, enabling the ANCS-type
		// characteristic counts as a finished connection and moves the flow to waiting for data.
		// On any session it marks the characteristic enabled and reports the caller service
		// available when a protocol config exists.
		if(CharacteristicStatus.ENABLE_CHARACTERISTIC == status && service.equals(BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID)) {
			if(!manager.authenticated && manager.serviceType == GattServiceType.CALL_SERVICE) {
				manager.onConnectStateChanged(DeviceConnectState.CONNECTED_SUCCESS);
				manager.measureHandler = ConnectStep.WAITING_TO_RECEIVE_DATA;
			}
			manager.characteristicEnabled = true;
			if(manager.getProtocolConfig()!=null){
				manager.getProtocolConfig().onCallerServiceStateChanged(manager.deviceId, CallerServiceState.AVAILABLE);
			}
			
		}
		// DISABLE_DONE and ENABLE_DONE are handed to the session; other statuses stop after the
		// block above.
		if(CharacteristicStatus.DISABLE_DONE == status) {
			manager.notifyCharacteristicStatus(status, service, characteristic);
			return;
		}
		if(CharacteristicStatus.ENABLE_DONE == status) {
			manager.handleCharacteristicNotify(status,service,characteristic);
			return;
		}
	}

	@Override
	public void onFailure(String error) {
		manager.scheduleConnectTimeout();
	}

	@Override
	public void onConnectStateChanged(String address, DeviceConnectState state, int status, int newState) {
		manager.onConnectStateChanged(state);
		if(DeviceConnectState.DISCONNECTED == state) {
			// At PERIOD_MAX the reconnect count is reset first, so retryConnection starts from a
			// fresh count.
			if(manager.getTimePeriod()==TimePeriod.PERIOD_MAX){
				manager.resetReconnectCount();
			}
			manager.retryConnection();
		}
	}

	@Override
	public void onServicesReady(List services, Queue chars, Queue descs) {
		manager.descriptorQueue = descs;
		// The parsed protocol is recorded on deviceInfo before the UNKNOWN check, so a failed
		// parse is stored too.
		manager.protocolType = ProtocolFactory.getInstance().parseProtocol(services);
		// keep record device protocol type
		manager.deviceInfo.setProtocolType(manager.protocolType.toString());
		if(manager.protocolType == ProtocolType.UNKNOWN) {
			manager.printLogMessage(manager.getGeneralLogInfo(manager.deviceId, "failed to parse device protocol,service="+(services==null ? "null" : services.toString()), LogEventType.Warning_Message, null, true));
			manager.cleanupConnection(DisconnectStatus.CANCEL);
			return;
		}
		// A5 devices get an A5 queue, and when a WeChat protocol was requested the service type
		// also widens to ALL. Every other protocol gets the WeChat pedometer queue.
		if(ProtocolType.A5==manager.protocolType){
			if(ProtocolType.WECHAT_CALL_PEDOMETER==manager.connectProtocolType||ProtocolType.WECHAT_PEDOMETER==manager.connectProtocolType){
				manager.serviceType = GattServiceType.ALL;
				BleLogger.log(this, "Warning,reset enable gatt service type  >>>>"+manager.serviceType, 3);
			}
			manager.messageQueue=QueueFactory.createProtocolQueue(ProtocolType.A5);
			BleLogger.log(this, "Warning,reset the protocol process queue  >>>>", 3);
		}else{
			manager.messageQueue=QueueFactory.createProtocolQueue(ProtocolType.WECHAT_PEDOMETER);
			BleLogger.log(this, "Warning,reset the protocol process queue  >>>>", 3);
		}
		manager.taskQueue = UuidFormatter.filterServices(chars, manager.protocolType);
		// keep connect log
		BleLogger.log(this, "current discovered service-"+UuidFormatter.describeServices(services)+" ;protocol type-"+manager.protocolType, 3);
		// Three separate copies are made so that each queue can be drained by its own step without
		// emptying the others. Two are built from the filtered list and one from all
		// characteristics.
		manager.serviceQueue = new LinkedList<GattCharacteristicInfo>(manager.taskQueue);
		manager.characteristicQueue = new LinkedList<GattCharacteristicInfo>(manager.taskQueue);
		manager.syncQueue = new LinkedList<GattCharacteristicInfo>(chars);
		// check the app is bound ?
		boolean isBound = DeviceManager.getInstance().isBound(manager.deviceId);
		// Only a bound device continues the handshake. For an unbound device, A501 and FEC8 are
		// disabled through the service queue and no step is started here.
		if(isBound) {
			// The following service handshake
			ConnectStep flowState = manager.nextFlowState();
			manager.handleProtocolStep(flowState);
		} else {
			// not bound yet: disable the A501 and FEC8 characteristics
			List<String> unableUUIDList = new ArrayList<String>();
			unableUUIDList.add("A501");
			unableUUIDList.add("FEC8");
			manager.disableCharacteristics(manager.serviceQueue, unableUUIDList);
		}
	}
	
	@Override
	public void onValueChanged(UUID serviceUuid, final UUID characteristicUuid, final byte[] bytes) {
		
		// During an upgrade, notifications are logged and dropped.
		if(DeviceUpgradeStatus.UPGRADING == manager.upgradeStatus) {
			manager.printLogMessage(manager.getSupperLogInfo(manager.deviceId, "undefine characteristic change event,status error >> "+manager.upgradeStatus, LogEventType.Upgrade_Message, null, true));
			return;
		}
		// BLE measurement data
		if(serviceUuid.equals(BleGattUuids.PEDOMETER_SERVICE_UUID_A5)) {
			// A5 notifications go to packetWriter tagged AA01 and are not processed further here.
			manager.packetWriter.write(characteristicUuid, bytes,"AA01");
			return;
		}
		// BLE real-time heart rate data
		if(serviceUuid.equals(BleGattUuids.STANDARD_HEART_RATE_SERVICE_UUID)) {
			// heart rate sync state
			if(RealtimeHeartRateDataSyncState.START!=manager.heartRateSyncState){
				manager.printLogMessage(manager.getGeneralLogInfo(manager.logTag, "failed to callback realtime heart rate data...", LogEventType.Program_Exception, null, true));
				return;
			}
			manager.getProtocolConfig().onRealtimeData(manager.deviceInfo,ByteFormatter.toHexString(bytes), serviceUuid, characteristicUuid);
			return;
		}
		if(serviceUuid.equals(BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT)) {
			manager.packetWriter.handleReceivedData(characteristicUuid,bytes);
			return;
		}
		if(serviceUuid.equals(BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID)){
			
			// Dispatch on the byte at index 2 follows CallServiceGattCallback.onValueChanged: one
			// value gets a built response, one is parsed as an app message, and one is split into
			// several response packets.
			if((bytes[2]&0xFF) == 0xA0) {
				// request to hang up
				manager.printLogMessage(manager.getGeneralLogInfo(manager.deviceId, "request hang up now....", LogEventType.Warning_Message, null, true));
				byte[] bs = PacketCodec.buildResponse(bytes, manager.getContext());
				manager.sendPacket(bs,true,PacketProfile.PACKET_RESPONSE_COMMAND,CharacteristicWriteType.RESPONSE_CALL_MESSAGE);
			}
			else if((bytes[2]&0xFF) == 0x04)  {
				manager.getConnectionHandler().onAppMessageReceived(manager.deviceId, MessageHelper.parseAppMessage(bytes));
				
			}
			else if((bytes[2]&0xFF) == 0xA1) {
				byte[][] packet = MessageSplitter.getInstance().split(bytes);
				for(int i=0;i<packet.length;i++) {
					manager.sendPacket(packet[i],true,PacketProfile.PACKET_RESPONSE_COMMAND,CharacteristicWriteType.RESPONSE_CALL_MESSAGE);
				}
			}
			
			// ANCS-type events end here whichever branch ran; notifications from any other service
			// are ignored.
			return;
		}
		
	}

	@Override
	public void onValueRead(UUID serviceUuid, UUID characteristicUuid, byte[] bytes) {
		if(DeviceUpgradeStatus.UPGRADING == manager.upgradeStatus) {
			manager.printLogMessage(manager.getSupperLogInfo(manager.deviceId, "undefine characteristic read event,status error >> "+manager.upgradeStatus, LogEventType.Upgrade_Message, null, true));
			return;
		}
		// Any read cancels the read timeout and clears the voltage-read flag, even when the read
		// came from another service.
		manager.cancelReadTimeout();
		manager.voltageReadPending = false;
		if(BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID.equals(serviceUuid)) {
			// The raw value is posted to the session handler with arg1 3. Then the next queued
			// response is written, or a heart-rate sync command is sent when the queue is empty.
			Message msg = manager.handler.obtainMessage();
			msg.arg1 = 3;
			msg.obj = bytes;
			manager.handler.sendMessage(msg);
			
			BleCommand command = manager.nextResponsePacket();
			if(command != null) {
				manager.writeResponsePacket(command);
			} else {
				manager.sendHeartRateSyncCommand(manager.heartRateSyncState);
			}
			return;
		}
	}

	@Override
	public void onValueWritten(UUID serviceUuid, UUID characteristicUuid, byte[] bytes) {
		if(DeviceUpgradeStatus.UPGRADING == manager.upgradeStatus) {
			manager.printLogMessage(manager.getSupperLogInfo(manager.deviceId, "undefine characteristic write event,status error >> "+manager.upgradeStatus, LogEventType.Upgrade_Message, null, true));
			return;
		}
		
		if(serviceUuid.equals(BleGattUuids.PEDOMETER_SERVICE_UUID_A5)) {
			// Once the auth response has been written, the connection is reported as successful
			// and the next handshake step starts.
			if(manager.measureHandler == ConnectStep.WRITE_AUTH_RESPONSE) {
				// fire connect state: connected success
				manager.onConnectStateChanged(DeviceConnectState.CONNECTED_SUCCESS);
				ConnectStep flowState = manager.nextFlowState();
				manager.handleProtocolStep(flowState);
				return;
			}
			// In the data-waiting steps, a finished write pulls the next queued response. With
			// none left, a pending voltage read is issued from the descriptor queue; otherwise a
			// heart-rate sync command is sent.
			if(manager.measureHandler == ConnectStep.WAITING_TO_RECEIVE_DATA
					|| manager.measureHandler == ConnectStep.WAITING_TO_SEND_CALL_MESSAGE ) {
				BleCommand command = manager.nextResponsePacket();
				
				if(command != null) {
					 manager.writeResponsePacket(command);
				} else {
					GattCharacteristicInfo info = UuidFormatter.nextCharacteristic(manager.descriptorQueue);
					if(manager.voltageReadPending && info != null && manager.voltageListener != null) {
						manager.cancelReadTimeout();
						manager.voltageReadPending = false;
						// The 60000 ms read timeout is armed only when the read actually started.
						if (manager.readCharacteristic(info.getServiceUuid(), info.getCharacteristicUuid())) {
							manager.handler.postDelayed(manager.readTimeoutTask, 60000L);
						}
					} else {
						manager.sendHeartRateSyncCommand(manager.heartRateSyncState);
					}
					
				}
			}
			
			return;
		}
		
		if(serviceUuid.equals(BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT)) {
			 // During WeChat auth, only a queued WeChat auth response is written. Any other case
			 // moves to the next step, which runs at once only when it is the init response and
			 // initResponded is already set.
			 if(manager.measureHandler == ConnectStep.WRITE_AUTH_RESPONSE_FOR_WECHAT) {
				 BleCommand command = manager.nextResponsePacket();
				 if(command!=null&& CharacteristicWriteType.RESPONSE_WECHAT_AUTH==command.getPacketFormat()){
					 manager.writeResponsePacket(command);
				 }else{
					// the  next status
					manager.measureHandler =  manager.nextFlowState();
					if(manager.initResponded&&manager.measureHandler == ConnectStep.WRITE_INIT_RESPONSE_FOR_WECHAT) manager.handleProtocolStep(manager.measureHandler);
				 }
				 
				
			 }else{
				// Outside the auth step, each write completion on the WeChat service sends the
				// next queued response.
				manager.writeResponsePacket(manager.nextResponsePacket()); 
			 }
			return;
		}
		if(serviceUuid.equals(BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID)) {
			BleLogger.log(this, "Done of write call message to device......", 3);
			// A finished call-message write likewise sends the next queued response.
			manager.writeResponsePacket(manager.nextResponsePacket()); 
		}

	}
}
