/*
 * Receives parsed protocol packets for a pedometer session and advances its A5 handshake or data
 * flow. A login packet with a valid checksum marks the session authenticated and, while
 * indications are being set up, moves it to the auth-response step. A bad checksum on any packet
 * is answered with code 00. Valid data packets are handled by the session and then posted to its
 * handler with arg1 1. Non-empty WeChat data strings are passed to the session.
 */
package com.calrovia.ble.device.session;

import android.os.Message;

import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.protocol.CommandBuilder;
import com.calrovia.ble.core.packet.Packet;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.protocol.callback.ConnectionListener;
import com.calrovia.ble.config2.protocol.ConnectStep;

import java.util.Collection;

class ProtocolDataCallback extends ConnectionListener {

	final PedometerConnection manager;

	ProtocolDataCallback(PedometerConnection session) {
		this.manager = session;
	}

	@Override
	public void onPacket(String address, Packet blePacket) {
		// A null packet cannot be answered, so the connection is cancelled.
		if(blePacket==null){
			BleLogger.log(this, "Error ,failed to parse login request package="+blePacket, 3);
			manager.cleanupConnection(DisconnectStatus.CANCEL);
			return;
		}
		manager.currentPacket = blePacket;
		// The packet's sequence is stored in lastAddress and reused when packing the reply.
		manager.lastAddress = manager.currentPacket.getSequence();
		
		// crc exception
		if(! blePacket.isChecksumValid()) {
			// On a checksum failure the device gets an auth response with code 00, packed for the
			// packet's address, and the handshake does not advance.
			BleLogger.log(this, "Error,failed to receive auth request packet...reason crc error", 1);
			final String code = "00"; 
			byte[] bytes = CommandBuilder.buildAuthResponse(code, manager.lastAddress);
			final String pkgAddress = blePacket.getAddress();
			byte[] echoResponse = manager.packetWriter.pack(manager.lastAddress,bytes,pkgAddress);
			manager.sendPacket(echoResponse, false, PacketProfile.PACKET_RESPONSE_COMMAND, CharacteristicWriteType.RESPONSE_A5_AUTH);
				
			return;
		}
		
		BleLogger.log(this, "receive login request package="+blePacket.toString(), 3);
			
		manager.authenticated = true;
		// continue the handshake only while the indications are being set up
		if(manager.connected && manager.measureHandler == ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS)  {
			// Any next step other than WRITE_AUTH_RESPONSE does not fit this flow, so the
			// connection is cancelled.
			manager.measureHandler = manager.nextFlowState();
			if(manager.measureHandler == ConnectStep.WRITE_AUTH_RESPONSE) {
				manager.handleProtocolStep(manager.measureHandler);
				return;
			}
			// connection profile exception, disconnect
			manager.cleanupConnection(DisconnectStatus.CANCEL);
		}
		
	}

	
	@Override
	public void onWechatData(String address, String data) {
		// Null or empty data is logged and ignored.
		if(data==null||data.length()==0){
			BleLogger.log(this, "Error,failed to receive wechat protocol measure data...."+data, 1);
			return;
		}
		manager.handleWechatPacket(data);
		
		
	}

	@Override
	public void onUntreatedPacket(String address,Collection<Packet> blePacket) {
		if(blePacket!=null)BleLogger.log(this, "PedometerProtocolHandler Warning....receive untreated packet"+blePacket.toString(), 3);
		
	}

	@Override
	public void onDataPackage(String address, Packet blePacket) {
		if(blePacket!=null)BleLogger.log(this, "receive data package="+blePacket.toString(), 3);
		if(blePacket==null) return;
		
		manager.lastAddress = blePacket.getSequence();
		final String payload = blePacket.getPayload();
		final String pkgAddress = blePacket.getAddress();

		if(! blePacket.isChecksumValid()) {
			BleLogger.log(this, "Error! failed to receive data packet...reason crc error.", 1);
			// error, echo 0x00 to device
			byte bs[] = CommandBuilder.buildDataConfirm("00",payload);
			bs = manager.packetWriter.pack(manager.lastAddress,bs,pkgAddress);
			manager.sendPacket(bs, false, PacketProfile.PACKET_RESPONSE_COMMAND, CharacteristicWriteType.RESPONSE_A5_DATA_CONFIRM);
			return;
		}
		// A valid packet is handled by the session first, then posted to the handler with arg1 1
		// for parsing on the handler's looper.
		manager.handleDataPackage(blePacket);
		
		// parse packet
		Message msg = manager.handler.obtainMessage();
		msg.arg1 = 1;
		msg.obj = blePacket;
		manager.handler.sendMessage(msg);

	}
}
