/*
 * Handles packets decoded from the pedometer data link for one PedometerConnection: data packets,
 * login (auth) packets and hex WeChat packets. A packet with a valid checksum goes on to the
 * connection, while a bad one is answered with an "00" status reply. That reply is packed with the
 * received sequence number and address. sequenceNo is updated on every packet and is shared with
 * the GATT callback, which passes it along with push data.
 */
package com.calrovia.ble.connection.session;

import android.os.Message;

import com.calrovia.ble.broadcast.BroadcastFrameAssembler;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.protocol.CommandBuilder;
import com.calrovia.ble.protocol.callback.ConnectionListener;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.core.packet.Packet;
import com.calrovia.ble.broadcast.ParseResultListener;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;

import java.util.Collection;

class PedometerProtocolHandler extends ConnectionListener {
	
	final PedometerConnection protocol;
	PedometerProtocolHandler(PedometerConnection protocol) {
		this.protocol = protocol;
	}
	
	@Override
	public void onDataPackage(String macAddress, Packet data) {
		if(data != null) {
			BleLogger.log(this,"receive data package=" + data.toString(),3);
			// sequenceNo is set before the checksum test, so a CRC-error reply still echoes this
			// packet's sequence.
			protocol.sequenceNo = data.getSequence(); 
			String cmd = data.getCommand();
			String resposeCmd = data.getAddress();
			if(data.isChecksumValid()) {
                // A valid packet is handled first and then queued to the handler tagged arg1 = 1.
                protocol.handleDataCommand(data);
				// notify the device action queue ~~ continue to execute the job
				Message msg = protocol.handler.obtainMessage();
				msg.arg1 = 1;
				msg.obj = data;
				protocol.handler.sendMessage(msg);
			}
			else {
				BleLogger.log(this,"Error! failed to receive data packet...reason crc error.",1);
				// On a CRC error the reply confirms the same command with status "00", and the
				// packet is not forwarded.
				byte[] value = CommandBuilder.buildDataConfirm("00",cmd);
				byte[] replyData = protocol.packetWriter.pack(protocol.sequenceNo, value, resposeCmd);
				protocol.writePacket(replyData, false, PacketProfile.PACKET_RESPONSE_COMMAND,CharacteristicWriteType.RESPONSE_A5_DATA_CONFIRM);
			}
		}
		
	}

	@Override
	public void onPacket(String macAddress, Packet data) {
		if(data != null) {
			// lastPacket, sequenceNo and protocolCommand are stored before the checksum test, so
			// they hold this packet even if it fails.
			protocol.lastPacket = data;
			protocol.sequenceNo = protocol.lastPacket.getSequence();
			protocol.protocolCommand = data.getAddress();
			if(data.isChecksumValid()) {
				BleLogger.log(this,"receive login request package=" + data.toString(),3);
				protocol.authenticated = true;
				// The step moves only when characteristics are enabled and the sequence is at
				// SET_INDICATE_FOR_CHARACTERISTICS. Any next step other than WRITE_AUTH_RESPONSE
				// cancels the link. At another step, authenticated is set but no step runs.
				if(protocol.characteristicsEnabled && protocol.currentStep == ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS) {
					protocol.currentStep = protocol.nextStep();
					if(protocol.currentStep == ConnectStep.WRITE_AUTH_RESPONSE) {
                        protocol.handleProtocolStep(protocol.currentStep);
                    }
                    else {
                    	protocol.handleDisconnect(DisconnectStatus.CANCEL);
					}
				}
			}
			else {
				// crc error...
				BleLogger.log(this,"Error,failed to receive auth request packet...reason crc error",1);
				// A failed auth packet gets an "00" auth response, packed with its own sequence
				// and address.
				byte[] value = CommandBuilder.buildAuthResponse("00", protocol.sequenceNo);
				String resposeCmd = data.getAddress();
				byte[] replyData = protocol.packetWriter.pack(protocol.sequenceNo, value, resposeCmd);
				protocol.writePacket(replyData, false, PacketProfile.PACKET_RESPONSE_COMMAND,CharacteristicWriteType.RESPONSE_A5_AUTH);
			}
		}
		else {
			// data is null on this path, so the log shows "null" before the link is cancelled.
			BleLogger.log(this,"Error ,failed to parse login request package=" + data,3);
			protocol.handleDisconnect(DisconnectStatus.CANCEL); // 处理 非法断开连接~
		}
	}

	/**
	 * A whole WeChat packet (hex): the frame assembler reads its command id, sequence and data
	 * into a packet, which goes on as onOtherPacket.
	 */
	@Override
	public void onWechatData(String macAddress, String data) {
		// A new assembler is built for each WeChat payload. The hex string is passed both as bytes
		// and as text, and only onOtherPacket is routed back here.
		new BroadcastFrameAssembler(protocol.deviceInfo, new ParseResultListener() {
			@Override
			public void onOtherPacket(String address, Packet packet) {
				PedometerProtocolHandler.this.onOtherPacket(address, packet);
			}
		}).onDataChanged(null, ByteFormatter.hexToBytes(data), data);
	}

	public void onOtherPacket(String macAddress, Packet data) {
		if(data == null) {
			return;
		}
		// Assembled WeChat packets are treated as login packets by the connection.
		protocol.handleLoginPacket(data);
	}
	
	@Override
	public void onUntreatedPacket(String macAddress, Collection dataArray) {
		if(dataArray != null) {
			// Untreated packets are only logged, and a null collection is ignored.
			BleLogger.log(this,"PedometerProtocolHandler Warning....receive untreated packet" + dataArray.toString(),3);
		}
	}
	
}
