package com.calrovia.ble.protocol.connection;

import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.broadcast.ParseResultListener;
import com.calrovia.ble.core.packet.Packet;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The A5 and WeChat transport of a pedometer session: it joins the notifications of a data
 * characteristic into frames and hands each frame to its listener, and it frames what the
 * session writes back. The frame layouts are kept here alone.
 * <p>
 * An A5 frame: A5, the length L of sequence, address and data, the sequence (2 bytes), the
 * address (2 bytes), the data, then the CRC-32 of those L bytes (4 bytes,
 * ByteFormatter.computeChecksum). The data opens with the command, except in a frame from the
 * address that the session names its protocol command (AA01): there two bytes come ahead of the
 * command. The device's login is the frame of command LOGIN_COMMAND, its answer carries the same
 * command. A WeChat frame: FE01, its length in bytes with its 8-byte head (2 bytes), the command
 * id, the sequence, the body.
 */
public class BleConnection {

	public static final int FRAME_HEAD = 0xA5;
	public static final int LOGIN_COMMAND = 0x10;

	private final String macAddress;
	private final ParseResultListener listener;
	/** The hex of the frame being joined; empty between frames. */
	private final StringBuilder frame = new StringBuilder();
	/** The frame's length in hex digits, once its head is in. */
	private int frameLength;

	public BleConnection(String macAddress, ParseResultListener listener) {
		this.macAddress = macAddress;
		this.listener = listener;
	}

	/**
	 * Bytes an A5 device notified. A complete frame goes to onLoginPacket or onMeasurePacket; a
	 * notification that does not open with A5 while no frame is open is dropped.
	 */
	public synchronized void write(UUID characteristic, byte[] value, String protocolCommand) {
		String hex = ByteFormatter.toHexString(value);
		if (frame.length() == 0) {
			if (value.length < 2 || (value[0] & 0xFF) != FRAME_HEAD) {
				return;
			}
			frameLength = ((value[1] & 0xFF) + 6) * 2;
		}
		frame.append(hex);
		if (frame.length() < frameLength) {
			return;
		}
		String text = frame.substring(0, frameLength);
		frame.setLength(0);
		Packet packet = parseFrame(text, protocolCommand);
		if (Integer.toHexString(LOGIN_COMMAND).equalsIgnoreCase(packet.getCommand())) {
			listener.onLoginPacket(macAddress, packet);
		} else {
			listener.onMeasurePacket(macAddress, packet);
		}
	}

	/** Bytes a WeChat device indicated. A complete frame goes to onStringResult as hex. */
	public synchronized void write(UUID characteristic, byte[] value) {
		String hex = ByteFormatter.toHexString(value);
		if (frame.length() == 0) {
			if (!hex.startsWith("FE01") || hex.length() < 8) {
				return;
			}
			frameLength = Integer.parseInt(hex.substring(4, 8), 16) * 2;
		}
		frame.append(hex);
		if (frame.length() < frameLength) {
			return;
		}
		String text = frame.substring(0, frameLength);
		frame.setLength(0);
		listener.onStringResult(macAddress, text);
	}

	private Packet parseFrame(String hex, String protocolCommand) {
		int end = hex.length() - 8;
		Packet packet = new Packet();
		packet.setSequence(hex.substring(4, 8));
		packet.setAddress(hex.substring(8, 12));
		String data = hex.substring(12, end);
		packet.setPacketData(data);
		String payload = data;
		if (packet.getAddress().equalsIgnoreCase(protocolCommand)) {
			payload = data.length() < 4 ? "" : data.substring(4);
		}
		packet.setPayload(payload);
		packet.setCommand(payload.length() < 2 ? "" : payload.substring(0, 2));
		String checksum = hex.substring(end);
		packet.setChecksumValid(ByteFormatter.verifyChecksum(checksum, ByteFormatter.computeChecksum(hex.substring(4, end))));
		return packet;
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
