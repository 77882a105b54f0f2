package com.calrovia.ble.protocol.connection;

import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.core.packet.Packet;
import com.calrovia.ble.protocol.callback.ConnectionListener;
import com.calrovia.ble.sleep.ByteFormatter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Puts a device's WeChat (AirSync) packets together from its notifications. A packet starts
 * with FE 01 and its whole length in bytes (two bytes, big-endian), then the command id and
 * sequence (two bytes each) and the body; a packet longer than one notification arrives in
 * several. Each whole packet goes to the listener as hex.
 * <p>
 * It does the same for an A5 pedometer's frames, and frames what a pedometer session writes
 * back; the A5 layout is kept here alone. An A5 frame: A5, the length L of sequence, address and
 * data, the sequence (2 bytes), the address (2 bytes), the data, then the CRC-32 of those L bytes
 * (4 bytes, ByteFormatter.computeChecksum). The data opens with the command, except in a frame
 * from the address that the session names its protocol command (AA01): there two bytes come
 * ahead of the command. The device's login is the frame of command LOGIN_COMMAND; its answer
 * carries the same command.
 */
public class BleConnection {

	public static final int FRAME_HEAD = 0xA5;
	public static final int LOGIN_COMMAND = 0x10;

	private final String macAddress;
	private final ConnectionListener listener;
	private final ByteArrayOutputStream packet = new ByteArrayOutputStream();
	private int packetLength;

	public BleConnection(String macAddress, ConnectionListener listener) {
		this.macAddress = macAddress;
		this.listener = listener;
	}

	/**
	 * One notification of the characteristic. Bytes that come when no packet is open and do
	 * not start one are dropped.
	 */
	public void handleReceivedData(UUID characteristic, byte[] value) {
		if (value == null || value.length == 0) {
			return;
		}
		if (packet.size() == 0) {
			if (value.length < 4 || value[0] != (byte) 0xFE || value[1] != 0x01) {
				BleLogger.log(this, "not the start of a packet, dropped: " + ByteFormatter.toHexString(value), 1);
				return;
			}
			packetLength = ((value[2] & 0xFF) << 8) | (value[3] & 0xFF);
		}
		packet.write(value, 0, value.length);
		if (packet.size() >= packetLength) {
			byte[] whole = Arrays.copyOf(packet.toByteArray(), packetLength);
			packet.reset();
			listener.onWechatData(macAddress, ByteFormatter.toHexString(whole));
		}
	}

	/**
	 * One notification of an A5 device. A whole frame goes to onPacket (the login) or to
	 * onDataPackage; bytes that come when no frame is open and do not start one are dropped.
	 */
	public void write(UUID characteristic, byte[] value, String protocolCommand) {
		if (value == null || value.length == 0) {
			return;
		}
		if (packet.size() == 0) {
			if (value.length < 2 || (value[0] & 0xFF) != FRAME_HEAD) {
				BleLogger.log(this, "not the start of a frame, dropped: " + ByteFormatter.toHexString(value), 1);
				return;
			}
			packetLength = (value[1] & 0xFF) + 6;
		}
		packet.write(value, 0, value.length);
		if (packet.size() < packetLength) {
			return;
		}
		String hex = ByteFormatter.toHexString(Arrays.copyOf(packet.toByteArray(), packetLength));
		packet.reset();
		Packet frame = parseFrame(hex, protocolCommand);
		if (Integer.toHexString(LOGIN_COMMAND).equalsIgnoreCase(frame.getCommand())) {
			listener.onPacket(macAddress, frame);
		} else {
			listener.onDataPackage(macAddress, frame);
		}
	}

	private Packet parseFrame(String hex, String protocolCommand) {
		int end = hex.length() - 8;
		Packet frame = new Packet();
		frame.setSequence(hex.substring(4, 8));
		frame.setAddress(hex.substring(8, 12));
		String data = hex.substring(12, end);
		frame.setPacketData(data);
		String payload = data;
		if (frame.getAddress().equalsIgnoreCase(protocolCommand)) {
			payload = data.length() < 4 ? "" : data.substring(4);
		}
		frame.setPayload(payload);
		frame.setCommand(payload.length() < 2 ? "" : payload.substring(0, 2));
		String checksum = hex.substring(end);
		frame.setChecksumValid(ByteFormatter.verifyChecksum(checksum, ByteFormatter.computeChecksum(hex.substring(4, end))));
		return frame;
	}

	/** An A5 frame of the data to the address, with the sequence (both 4 hex digits). */
	public byte[] pack(String sequence, byte[] data, String address) {
		String body = sequence + address + ByteFormatter.toHexString(data);
		String head = String.format(Locale.ENGLISH, "%02X%02X", FRAME_HEAD, body.length() / 2);
		return ByteFormatter.hexToBytes(head + body + ByteFormatter.computeChecksum(body));
	}

	/** The packet kind of an A5 command (hex): the profile of that code, else EXCEPTION. */
	public static PacketProfile parseCommandProfile(String command) {
		if (command != null && command.matches("[0-9a-fA-F]{1,2}")) {
			int value = Integer.parseInt(command, 16);
			for (PacketProfile profile : PacketProfile.values()) {
				if (profile.getCommndValue() == value) {
					return profile;
				}
			}
		}
		return PacketProfile.EXCEPTION;
	}

	/**
	 * The ANCS writes (hex) that tell a ringing call: the message [01 call, 01 ringing, length of
	 * the number, the number in ASCII, 03] in 20-byte writes, each opening with its number (from
	 * 1), the first with the message length too. (The idle message is 01 04 01 02 00 03.) Null
	 * without a number.
	 */
	public static List<String> splitCallMessage(String phoneNumber) {
		if (phoneNumber == null || phoneNumber.length() == 0) {
			return null;
		}
		byte[] number = phoneNumber.getBytes();
		byte[] message = new byte[number.length + 4];
		message[0] = 0x01;
		message[1] = 0x01;
		message[2] = (byte) number.length;
		System.arraycopy(number, 0, message, 3, number.length);
		message[message.length - 1] = 0x03;
		List<String> writes = new ArrayList<String>();
		int cursor = 0;
		while (cursor < message.length) {
			StringBuilder write = new StringBuilder(String.format(Locale.ENGLISH, "%02X", writes.size() + 1));
			if (cursor == 0) {
				write.append(String.format(Locale.ENGLISH, "%02X", message.length));
			}
			int count = Math.min(message.length - cursor, 20 - write.length() / 2);
			byte[] part = new byte[count];
			System.arraycopy(message, cursor, part, 0, count);
			writes.add(write.append(ByteFormatter.toHexString(part)).toString());
			cursor += count;
		}
		return writes;
	}
}
