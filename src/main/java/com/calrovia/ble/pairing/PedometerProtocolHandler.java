/*
 * Receives parsed pedometer packets during pairing and moves the shared PedometerPairing state
 * forward. A login packet takes the handshake from indication setup to writing the auth response.
 * Random-number and confirm measure packets trigger the next send if pairing is already waiting at
 * that step. Otherwise only a received flag is set on the protocol object, whose fields this
 * handler writes directly.
 */
package com.calrovia.ble.pairing;

import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.OperationCommand;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.common.log.BleLogger;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.core.packet.Packet;
import com.calrovia.ble.broadcast.ParseResultListener;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.Collection;

class PedometerProtocolHandler extends ParseResultListener
{
	/**
	 * Shared pairing state; every callback below reads and writes its fields directly.
	 */
	final PedometerPairing protocol;

	PedometerProtocolHandler(PedometerPairing protocol)
	{
		this.protocol = protocol;
	}

	@Override
	public void onPacketsBatch(String macAddress, Collection c)
	{
		// Batched packets play no part in pairing, so they are only logged.
		if (null != c) {
			BleLogger.log(this, "PedometerProtocolHandler Warning....receive untreated packet" + c.toString(), 3);
		}
	}

	@Override
	public void onMeasurePacket(String macAddress, Packet packet)
	{
		if (null == packet) {
			return;
		}
		protocol.lastPacket = packet;

		BleLogger.log(this, "receive data package=" + packet.toString(), 3);
		protocol.packetHeader = packet.getPacketHeader();
		String command = packet.getCommand();
		if (packet.isCrcValid()) {
			// The command is a hex string, so "1A" becomes 26 before it is compared with the
			// profile values; a non-hex command throws NumberFormatException.
			int commd = Integer.parseInt(command, 16);
			if (commd == PacketProfile.PEDOMETER_PAIRING_RANDOM.getCommndValue()) {
				// Skips the packet header plus two more characters of the raw hex string; the rest
				// is taken as the random number.
				int header = 2;
				String temp = packet.getRawData().substring(protocol.packetHeader.length() + header);

				protocol.randomNumber = ByteFormatter.format(ByteFormatter.parseHex(temp));

				// Advances only when pairing is waiting for the random number; an early arrival
				// just sets randomReceived.
				if (protocol.connectStep == ConnectStep.RECEIVE_RANDOM_NUMBER) {
					protocol.connectStep = protocol.nextStep();
					protocol.printLogMessage(protocol.getGeneralLogInfo(protocol.logTag, "call back paired request random number", LogEventType.Pair_Results, null, true));
					protocol.getSender().handleCommand(protocol.device.getMacAddress(), OperationCommand.CMD_RANDOM_NUMBER);
				} else {
					protocol.randomReceived = true;
				}
			} else if (commd == PacketProfile.PEDOMETER_PAIRING_CONFIRM.getCommndValue()) {

				if (protocol.connectStep == ConnectStep.RECEIVE_CONFIRM_PAIR) {
					protocol.nextStep();
					protocol.printLogMessage(protocol.getGeneralLogInfo(protocol.logTag, "call back paired confirm", LogEventType.Pair_Results, null, true));
					protocol.getSender().handlePairConfirm(protocol.device.getMacAddress());

				} else {
					protocol.confirmReceived = true;
				}
			}
		} else {
			BleLogger.log(this, "Error! failed to receive data packet...reason crc error.", 1);
		}
	}

	@Override
	public void onLoginPacket(String macAddress, Packet packet)
	{
		if (null == packet) {
			// The packet is null here, so the log shows "null", and the connection is cancelled.
			BleLogger.log(this, "Error ,failed to parse login request package=" + packet, 3);
			protocol.disconnect(DisconnectStatus.CANCEL, -1);
			return;
		}
		protocol.lastPacket = packet;
		protocol.packetHeader = protocol.lastPacket.getPacketHeader();
		if (packet.isCrcValid()) {
			BleLogger.log(this, "receive login request package=" + packet.toString(), 3);
			protocol.loginReceived = true;
			// Both conditions are needed: if the step after the indication setup is not
			// WRITE_AUTH_RESPONSE, the connection is cancelled with code 3.
			if (protocol.indicateRequested && protocol.connectStep == ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS) {
				protocol.connectStep = protocol.nextStep();
				if (protocol.connectStep == ConnectStep.WRITE_AUTH_RESPONSE) {
					protocol.writeAuthResponse(protocol.connectStep);
				} else {
					protocol.disconnect(DisconnectStatus.CANCEL, 3);
				}
			}
		} else {
			BleLogger.log(this, "Error,failed to receive auth request packet...reason crc error", 1);
		}
	}

	/**
	 * Plain string results are ignored during pairing.
	 */
	@Override
	public void onStringResult(String macAddress, String result)
	{
	}
}
