package com.calrovia.ble.protocol.packet;

import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;

import java.util.UUID;

/**
 * One characteristic write of at most 20 bytes: where it goes, how, and its bytes as hex text.
 */
public class BleCommand {

	private UUID serviceUuid;
	private UUID characteristicUuid;
	private int writeType;
	private String packetData;
	private PacketProfile packetProfile;
	private CharacteristicWriteType packetFormat;

	public UUID getServiceUuid() {
		return serviceUuid;
	}

	public void setServiceUuid(UUID serviceUuid) {
		this.serviceUuid = serviceUuid;
	}

	public UUID getCharacteristicUuid() {
		return characteristicUuid;
	}

	public void setCharacteristicUuid(UUID characteristicUuid) {
		this.characteristicUuid = characteristicUuid;
	}

	/** 1 is a write without response; any other value a write with response. */
	public int getWriteType() {
		return writeType;
	}

	public void setWriteType(int writeType) {
		this.writeType = writeType;
	}

	/** The bytes to write, as hex text (two digits a byte). */
	public String getPacketData() {
		return packetData;
	}

	public void setPacketData(String packetData) {
		this.packetData = packetData;
	}

	public PacketProfile getPacketProfile() {
		return packetProfile;
	}

	public void setPacketProfile(PacketProfile packetProfile) {
		this.packetProfile = packetProfile;
	}

	public CharacteristicWriteType getPacketFormat() {
		return packetFormat;
	}

	public void setPacketFormat(CharacteristicWriteType packetFormat) {
		this.packetFormat = packetFormat;
	}

	/** The number of bytes the write carries. */
	public int getLength() {
		return packetData == null ? 0 : packetData.length() / 2;
	}

	@Override
	public String toString() {
		return "BleCommand [characteristic=" + characteristicUuid + ", writeType=" + writeType + ", data=" + packetData
				+ ", profile=" + packetProfile + ", format=" + packetFormat + "]";
	}
}
