/*
 * Reacts to GATT events for a call-service connection by updating the shared CallServiceConnection
 * fields and calling its static helpers. Service discovery parses the protocol, builds the
 * characteristic task queue and starts the first protocol step. Enabling notifications on the
 * ANCS-type service marks the call path ready. Notifications on that service are dispatched by the
 * byte at index 2: they are either answered with response packets or parsed into messages. Each
 * completed write sends the next queued response or, when none is left, requests another
 * call-message push. An unexpected disconnect schedules a reconnect five seconds later.
 */
package com.calrovia.ble.device.session;

import android.bluetooth.BluetoothGattService;

import com.calrovia.ble.device.log.BleLogReporter;
import com.calrovia.ble.device.log.BleLogger;
import com.calrovia.ble.device.log.model.LogCategory;
import com.calrovia.ble.device.ConnectStatus;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.protocol.BleUuids;
import com.calrovia.ble.protocol.PacketCodec;
import com.calrovia.ble.protocol.ProtocolFactory;
import com.calrovia.ble.protocol.packet.BleCommand;
import com.calrovia.ble.protocol.packet.PacketFormat;
import com.calrovia.ble.protocol.flow.CommandType;
import com.calrovia.ble.protocol.flow.PacketQueueFactory;
import com.calrovia.ble.util.HexUtils;
import com.calrovia.ble.util.UuidUtils;
import com.calrovia.ble.gatt.GattEventListener;
import com.calrovia.ble.bluetooth.gatt.model.GattCharacteristicInfo;
import com.calrovia.ble.message.MessageSplitter;
import com.calrovia.ble.message.call.CallMessageParser;

import java.util.List;
import java.util.Queue;
import java.util.UUID;

class CallServiceGattCallback implements GattEventListener {

	/**
	 * Shared session whose fields this callback reads and writes; the callback keeps no other
	 * state.
	 */
	final CallServiceConnection manager;
	CallServiceGattCallback(CallServiceConnection manager){
		this.manager=manager;
	}
	
	@Override
	public void onCharacteristicStatus(CharacteristicStatus status,	boolean isNotificationUUID, UUID service, UUID characteristic) {
		
		// Only a completed enable is acted on. Any service marks the link connected, but only the
		// ANCS-type service moves the flow to waiting for data and reports success.
		if(CharacteristicStatus.ENABLE_DONE == status) {
			manager.connected = true;
			if(service.equals(BleUuids.PEDOMETER_ANCS_SERVICE_UUID )){
				manager.callReady=true;
				manager.flowState =CommandType.WAITING_TO_RECEIVE_DATA;
				CallServiceConnection.notifyConnectState(manager,DeviceConnectState.CONNECTED_SUCCESS);
				// The protocol config is optional, so the available-state callback is skipped when
				// none is set.
				if(manager.getProtocolConfig()!=null){
					manager.getProtocolConfig().onCallerServiceState(manager.deviceId, CallerServiceState.AVAILABLE);
				}
			}
		}
	}

	@Override
	public void onFailure(String error) {
		// A GATT failure is turned into a scheduled connect timeout rather than an immediate
		// teardown.
		manager.scheduleConnectTimeout();
	}

	@Override
	public void onConnectStateChanged(String address,	DeviceConnectState state, int status, int newState) {
		// Every state change is forwarded first, so listeners see DISCONNECTED even when no
		// reconnect follows.
		CallServiceConnection.notifyConnectState(manager,state);
		if(DeviceConnectState.DISCONNECTED == state) {
			// A disconnect that the session requested cleans up with REQUEST status and releases
			// the session without reconnecting. With no handler thread there is nowhere to post a
			// reconnect, so the method returns.
			if(manager.isDisconnectPending()) {
				CallServiceConnection.cleanupConnection(manager,DisconnectStatus.REQUEST);
				manager.release();
				return;
			} else if(manager.handlerThread==null){
				return;
			}
			// From here the drop was unexpected: any pending reconnect is cancelled before a new
			// one is posted, the drop is reported as abnormal, the state resets to FREE and
			// reconnectTask runs after 5000 ms.
			manager.cancelReconnect();
			BleLogReporter.getInstance().report(manager.deviceId, LogCategory.Abnormal_Disconnect, true, manager.getFlowName(), null);
			manager.state = ConnectStatus.FREE;
			manager.handler.postDelayed(manager.reconnectTask, 5000L);
		}
	}

	@Override
	public void onServicesReady(List<BluetoothGattService> services,
			Queue<GattCharacteristicInfo> chars,
			Queue<GattCharacteristicInfo> descs) {
		// Discovery has finished, so pending connect timeouts are cancelled before any later step
		// can fail.
		manager.cancelTimeouts();
		manager.descriptorQueue = descs;
		manager.protocolType = ProtocolFactory.getInstance().parseProtocol(services);
		// A null or UNKNOWN protocol ends the connection with CANCEL, and none of the steps below
		// run.
		if(manager.protocolType == null || manager.protocolType == ProtocolType.UNKNOWN) {
			manager.printLogMessage(manager.getGeneralLogInfo(manager.deviceId, "failed to parse device's protocol,services="+(services==null ? "null" : services.toString()), LogCategory.Warning_Message, null, true));
			CallServiceConnection.cleanupConnection(manager,DisconnectStatus.CANCEL);
			return;
		}
		
		// When a WeChat pedometer protocol was requested but the device reports A5, the message
		// queue is rebuilt for A5 so that packets follow the detected protocol.
		if((ProtocolType.WECHAT_CALL_PEDOMETER==manager.connectProtocolType||ProtocolType.WECHAT_PEDOMETER==manager.connectProtocolType) &&ProtocolType.A5==manager.protocolType){
			manager.messageQueue=PacketQueueFactory.create(manager.protocolType);
			BleLogger.log(this, "Warning,reset the protocol process queue  >>>>", 3);
		}
		// Characteristics are filtered down to those the detected protocol uses, and this queue
		// feeds the later steps.
		manager.taskQueue = UuidUtils.filterServices(chars, manager.protocolType);
		// keep connect log
		BleLogger.log(this, "current discovered service-"+UuidUtils.describeServices(services)+" ;protocol type-"+manager.protocolType, 3);
		// the next status
		CommandType flowState = manager.nextFlowState();
		// The handshake starts from whatever state nextFlowState returned.
		CallServiceConnection.handleProtocolStep(manager,flowState);
		
		
	}

	@Override
	public void onValueChanged(UUID service,UUID characteristic, final byte[] bytes) {
		// BLE messages
		if(service.equals(BleUuids.PEDOMETER_ANCS_SERVICE_UUID )){
			// The byte at index 2 selects the action; any other value is dropped without a reply.
			if((bytes[2]&0xFF) == 0xA0) {
					BleLogger.log(this, "Receive data << "+HexUtils.toHex(bytes)+" >> from\uff1a"+UuidUtils.format(characteristic), 3);
					
					// The reply is built from the received bytes plus the context and sent as a
					// response command.
					byte[] bs = PacketCodec.buildResponse(bytes,manager.getContext());
					CallServiceConnection.sendPacket(manager,bs,true,PacketProfile.PACKET_RESPONSE_COMMAND,PacketFormat.RESPONSE_CALL_MESSAGE);
			}
			else if((bytes[2]&0xFF) == 0x04){
				BleLogger.log(this, "data:"+HexUtils.toHex(bytes), 3);
				manager.getConnectionHandler().onMessage(manager.deviceId, CallMessageParser.parse(bytes));
			}
			else if((bytes[2]&0xFF) == 0xA1) {
				// The message is split into several packets, and each one is sent in order as its
				// own response command.
				byte[][] packet = MessageSplitter.getInstance().split(bytes);
				System.err.println("response:"+packet);
				for(int i=0;i<packet.length;i++) {
					System.err.println("response["+i+"]:"+HexUtils.toHexDump(packet[i]));
					CallServiceConnection.sendPacket(manager,packet[i],true,PacketProfile.PACKET_RESPONSE_COMMAND,PacketFormat.RESPONSE_CALL_MESSAGE);
				}
			}
		}
		
	}

	@Override
	public void onValueRead(UUID service, UUID characteristic, byte[] value) {
	}

	@Override
	public void onValueWritten(UUID service, UUID characteristic, byte[] bytes) {
		// Each finished write on the ANCS-type service sends the next queued response. When the
		// queue is empty, a call-message push is requested: after 600 ms when a handler exists, or
		// at once otherwise.
		if(service.equals(BleUuids.PEDOMETER_ANCS_SERVICE_UUID )){
			
			BleCommand cmd = manager.nextResponsePacket();
			if(cmd == null) {
				
				if(manager.handler != null) {
					manager.handler.postDelayed(new CallMessagePushTask(this), 600L);
				} else {
					manager.getConnectionHandler().onPushRequest(manager.deviceId, PacketProfile.PUSH_CALL_MESSAGE);
				}
			} else {
				manager.sendCommand(cmd);
			}
		}
		
	}

}
