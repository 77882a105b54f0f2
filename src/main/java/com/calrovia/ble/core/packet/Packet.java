package com.calrovia.ble.core.packet;

/**
 * A packet received from a device, handed to every ParseResultListener callback.
 * <p>
 * A6 packets: the header byte holds the packet's index in its high nibble and the number of
 * packets of its message in its low nibble (type), so 0x02, 0x12 are the two packets of one
 * message and 0x00 is an ACK. WeChat frames fill the command id, sequence, command and data.
 */
public class Packet {

	private int index;
	private int type;
	private int length;
	private String payload;
	private String extra;
	private String checksum;
	private boolean checksumValid;
	private int count;
	private int commandId;
	private String sequence;
	private String command;
	private String packetData;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/** The header byte: index in the high nibble, type in the low one. */
	public int getHeader() {
		return (index << 4) | type;
	}

	/** The number of packets of the message, from the header's low nibble; 0 for an ACK. */
	public int getTotal() {
		return type;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public boolean isChecksumValid() {
		return checksumValid;
	}

	public void setChecksumValid(boolean checksumValid) {
		this.checksumValid = checksumValid;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCommandId() {
		return commandId;
	}

	public void setCommandId(int commandId) {
		this.commandId = commandId;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getPacketData() {
		return packetData;
	}

	public void setPacketData(String packetData) {
		this.packetData = packetData;
	}

	/** An A5 frame's address (hex, "AA01"): where it came from, and where its answer goes. */
	private String address;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/** An A6 packet's command: the first two bytes of its payload, as hex. */
	public String getCommandHex() {
		return payload == null ? null : payload.substring(0, Math.min(4, payload.length()));
	}

	/** An A6 packet's content: its payload after the command, as hex. */
	public String getContentHex() {
		return payload == null || payload.length() < 4 ? "" : payload.substring(4);
	}
}
