/*
 * Reassembles messages that arrive split over several BLE packets, classifies each message from
 * its first packet and hands the result to a ParseResultListener. handlePacket decodes each raw
 * packet with parsePacket and stores it by index in pendingPackets. Once isComplete holds, it
 * joins the payloads onto the first packet and passes that to dispatchPacket, which splits off and
 * checks a trailing checksum on multi-packet messages and picks the callback from packageType. A
 * packet with index 0 starts a new message and flushes any unfinished one to onPacketsBatch.
 * encodePacket and buildCommand build bytes for the other direction.
 */
package com.calrovia.ble.broadcast;

import com.calrovia.ble.core.packet.Packet;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 包管理
 */
public class PacketHandler extends DataParser {

	private ParseResultListener listener;
	/**
	 * The index-0 packet of the message being gathered; it later receives the joined payload and
	 * is what gets dispatched.
	 */
	private Packet lastPacket;
	/**
	 * Packets of the current message keyed by their Integer index, where a repeated index replaces
	 * the earlier packet; null until the first index-0 packet, so packets with other indexes
	 * before that are dropped.
	 */
	private Map pendingPackets;
	private String macAddress;
	/**
	 * Set once per message from its first packet and read in dispatchPacket to choose the
	 * callback.
	 */
	private PacketType packageType;

	public PacketHandler(String macAddress, ParseResultListener listener) {
		super();
		this.macAddress = macAddress;
		this.listener = listener;
	}

	public void handlePacket(UUID characteristic, byte[] packetBytes) {
		if (packetBytes != null) {
			Packet packet = parsePacket(packetBytes);
			if (packet == null) {
				return;
			}
			if (isFirstPacket(packet)) {
				// A new index-0 packet while packets are still pending means the previous message
				// never completed, so those leftovers go to onPacketsBatch instead of being lost.
				if (pendingPackets != null && pendingPackets.size() > 0) {
					listener.onPacketsBatch(macAddress, pendingPackets.values());
				}
				lastPacket = packet;
				pendingPackets = new HashMap();
				// The tests run in this order, so a payload matching the login prefix is a login
				// even if it would fit a later test, and anything matching none is a measurement;
				// isInitPacket receives lastPacket, which is the same packet just assigned.
				if (isLoginPacket(packet)) {
					packageType = PacketType.LOGIN_REQUEST_PACKAGE;
				} else if (isInitPacket(lastPacket)) {
					packageType = PacketType.INIT_REQUEST_PACKAGE;
				} else if (isEmptyPacket(packet)) {
					packageType = PacketType.ACK_DATA_PACKAGE;
				} else if(isSettingPacket(packet)){
					packageType = PacketType.SETTING_RESPONSE_DATA_PACKAGE;
				}else if(isUserInfoPacket(packet)){
					packageType = PacketType.USER_INFO_DATA_PACKAGE;
				}else {
					packageType = PacketType.MEASURE_DATA_PACKAGE;
				}

			}
			if (pendingPackets == null) {
				return;
			}
			pendingPackets.put(packet.getIndex(), packet);
			if (isComplete(packet)) {
				String payload = joinPackets(pendingPackets);
				lastPacket.setPayload(payload);
				dispatchPacket(lastPacket);
				// The map is cleared rather than set to null, so later non-zero-index packets
				// still land in it until the next index-0 packet.
				pendingPackets.clear();
			}

		}
	}

	@Override
	public void onDataChanged(UUID characteristic, byte[] value, String deviceMac) {

	}

	// handle parcket function
	private Packet parsePacket(byte[] packetBytes) {
		Packet packet = null;
		// Arrays of two bytes or fewer yield null, which handlePacket ignores.
		if (packetBytes.length > 2) {
			byte header = packetBytes[0];
			// Example: header 0x21 with length byte 0x05 gives index 2, type 1 and a 5-byte
			// payload copied from offset 2.
			int index = (header >> 4) & 0x0F;
			int type = header & 0x0F;
			int length = packetBytes[1] & 0xFF;
			String checksum = "";
			String payload = "";
			// When the declared length runs past the array, the payload stays empty instead of
			// throwing.
			if ((length + 2) <= packetBytes.length) {
				// The two bytes after the header are kept as extra only for the first packet of a
				// message with data (index 0, type not 0): its command, which isUserInfoPacket reads.
				// The same two bytes also start the payload copied below.
				if (index == 0 && type != 0 && packetBytes.length >= 4) {
					byte[] checksumBytes = new byte[2];
					System.arraycopy(packetBytes, 2, checksumBytes, 0, checksumBytes.length);
					checksum = ByteFormatter.toHexString(checksumBytes);
				} // end if...
				byte[] payloadBytes = new byte[length];
				System.arraycopy(packetBytes, 2, payloadBytes, 0, payloadBytes.length);
				payload = ByteFormatter.toHexString(payloadBytes);

			}
			packet = new Packet();
			packet.setIndex(index);
			packet.setType(type);
			packet.setLength(length);
			packet.setPayload(payload);
			packet.setExtra(checksum);
		}

		return packet;
	}

	private boolean isComplete(Packet packet) {
		boolean ret = false;
		if (packet != null) {
			// A message is complete when the number of distinct stored indexes equals the packet's
			// total, or when the packet is an empty one (total 0 at index 0), which completes on
			// its own.
			if (packet.getTotal() == pendingPackets.keySet().size() || isEmptyPacket(packet)) {
				ret = true;
			}
		}
		return ret;
	}

	private String joinPackets(Map pendingPackets) {
		StringBuffer buffer = new StringBuffer();
		// Payloads are appended for keys 0 to size-1 in that order, so the joined hex follows
		// packet index; any spaces are then stripped.
		for (int i = 0; i < pendingPackets.size(); i++) {
			Packet packet = (Packet) pendingPackets.get(i);
			buffer.append(packet.getPayload());
		}
		return buffer.toString().replace(" ", "");
	}

	private void dispatchPacket(Packet packet) {
		if (listener != null) {
			Packet callbackPacket = new Packet();
			callbackPacket.setPayload(packet.getPayload());
			// The later setIndex and setType calls overwrite these two, so the copy ends with its
			// index taken from the source total and its type from the source type.
			callbackPacket.setIndex(packet.getHeader());
			callbackPacket.setLength(packet.getLength());
			callbackPacket.setType(packet.getIndex());
			callbackPacket.setExtra(packet.getExtra()); //set checksum
			callbackPacket.setType(packet.getType());
			callbackPacket.setChecksumValid(packet.isChecksumValid());
			callbackPacket.setIndex(packet.getTotal());
			callbackPacket.setCount(packet.getCount());
			boolean checksumValid = true;
			// Only when the copy's total exceeds 1 is a checksum expected: the last 8 hex
			// characters are cut off and compared against a checksum of the rest, a payload under
			// 8 characters is marked invalid, and single-packet messages count as valid.
			if(callbackPacket.getTotal() > 1){
				// the last 8 hex characters carry the checksum
				String payload = callbackPacket.getPayload();
				if (payload != null && payload.length() >= 8) {
					String checksum = payload.substring(payload.length() - 8);
					String payloadContent = payload.substring(0, payload.length() - 8);
					callbackPacket.setChecksum(checksum);
					callbackPacket.setPayload(payloadContent);	
					checksumValid = ByteFormatter.verifyChecksum(checksum,ByteFormatter.computeChecksum(callbackPacket.getPayload()));
				} else {
					checksumValid = false;
				}
			}
			
			callbackPacket.setChecksumValid(checksumValid);
			if (packageType == PacketType.LOGIN_REQUEST_PACKAGE) {
				listener.onLoginPacket(macAddress, callbackPacket);
			} else if (packageType == PacketType.INIT_REQUEST_PACKAGE) {
				listener.onInitPacket(macAddress, callbackPacket);
			} else if(packageType == PacketType.ACK_DATA_PACKAGE){
				listener.onAckPacket(macAddress, callbackPacket);
			}else if(packageType == PacketType.SETTING_RESPONSE_DATA_PACKAGE){
				listener.onSettingPacket(macAddress, callbackPacket);
			}else if(packageType == PacketType.USER_INFO_DATA_PACKAGE){
				listener.onUserInfoPacket(macAddress, callbackPacket);
			} else {
				listener.onMeasurePacket(macAddress, callbackPacket);
			}
		}
	}
	

	private boolean isFirstPacket(Packet packet) {
		return packet.getIndex() == 0;
	}

	private boolean isEmptyPacket(Packet packet) {
		return packet.getTotal() == 0 && packet.getIndex() == 0;
	}

	private boolean isLoginPacket(Packet packet) {
		// The command value is written as two bytes and hex-encoded, and the test is a prefix
		// match against the payload hex.
		String loginValue = ByteFormatter.toHexString(ByteFormatter
				.shortToBytes((short) PacketProfile.DEVICE_A6_RECEIVER_AUTH
						.getCommndValue()));
		return packet.getPayload().startsWith(loginValue);

	}
	private boolean isInitPacket(Packet packet) {
		String loginValue = ByteFormatter.toHexString(ByteFormatter
				.shortToBytes((short) PacketProfile.DEVICE_A6_RECEIVER_INIT
						.getCommndValue()));
		return packet.getPayload().startsWith(loginValue);

	}
	private boolean isSettingPacket(Packet packet){
		String value = ByteFormatter.toHexString(ByteFormatter
				.shortToBytes((short) PacketProfile.DEVICE_A6_SETTING_CALLBACK
						.getCommndValue()));
		return packet.getPayload().startsWith(value);
	}
	private boolean isUserInfoPacket(Packet packet){
		if (packet.getExtra() == null || packet.getExtra().length() == 0) {
			return false;
		}
		// extra holds the hex of bytes 2 and 3 of a first packet, and only values strictly between
		// 0x2000 and 0x2fff count, so 0x2101 passes while 0x2000 and 0x2fff do not.
		int value= Integer.parseInt(packet.getExtra(), 16);
		if(value >0x2000 && value <0x2fff){
			return true;
		}
		return false;
	}

	
	public byte[] encodePacket(byte[] commandBytes) {
		StringBuffer strBuf = new StringBuffer();
		// All sizes here count hex characters: each chunk carries up to 36 characters (18 bytes)
		// of command, and the 4-character header inserted before it makes each full packet 40
		// characters, or 20 bytes.
		int length = 40;
		int headerLength = 2;
		int checksumLength = 2;
		String hexCmd = ByteFormatter.toHexString(commandBytes);
		String checksum = ByteFormatter.computeChecksum(hexCmd);
		strBuf.append(hexCmd);
		int appSize = (length - headerLength - checksumLength); 
		// The checksum is appended only when the command does not fit in one chunk, so
		// single-chunk commands go out without one.
		if(strBuf.length() >appSize){
			strBuf.append(checksum);
		}
		// count is the number of chunks rounded up, for example 50 characters give 2.
		int count = strBuf.length() / appSize;
		if (strBuf.length() % appSize > 0) { 
			count += 1;
		}
		// prefix each chunk with a header: high nibble = packet count, low nibble = packet index, then payload length
		for (int i = 0; i < count; i++) {
			int index = (0xFF & count << 4) | 0xFF & i;
			// Each header already inserted lengthened the buffer by 4 characters, so length minus
			// 40*i is the command text still unsent; the min caps it at 36 and halving gives
			// bytes. Example: a 10-byte command is 20 characters, so count is 1, the header is
			// 0x10 0x0A and 12 bytes are returned.
			int packetLength = Math.min(strBuf.length() - (i * length), appSize) / 2;
			byte first = (byte) index;
			byte seconde = (byte) packetLength;
			byte[] aByte = new byte[]{first,seconde};
            strBuf.insert(i * length,  ByteFormatter.toHexString(aByte));
		}
		byte[] content = ByteFormatter.hexToBytes(strBuf.toString());
		return content;
	}

	public byte[] buildCommand(boolean isOKCommand) {
		// Three bytes: 0x00, 0x01, then 1 for OK or 2 otherwise.
		byte[] command = new byte[3];
		command[0] = 0x00;
		command[1] = 0x01;
		command[2] = isOKCommand ? (byte) 1 : (byte) 2;
		return command;
	}

}
