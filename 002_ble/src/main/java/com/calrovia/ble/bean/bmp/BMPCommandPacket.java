/*
 * Builds an outgoing DeviceMessage from one BMPCommand. getCmd picks the packet profile command
 * from the kind of command, and getData encodes the payload. Only the two fetch commands use
 * latestNum, so set it before reading getData for them.
 */
package com.calrovia.ble.bean.bmp;

import com.calrovia.ble.bean.DeviceMessage;
import com.calrovia.ble.bean.constant.PacketProfile;

public class BMPCommandPacket extends DeviceMessage {
	private BMPCommand packetCmd;
	private int latestNum;

	public BMPCommandPacket(BMPCommand cmd) {
		this.packetCmd = cmd;
	}

	@Override
	public int getCmd() {
		// All three delete commands share one delete profile, and both fetch commands share the
		// latest profile; Unknown or null yields 0.
		if (BMPCommand.DeleteAllMeasurements == packetCmd || BMPCommand.Delete24hMeasurements == packetCmd || BMPCommand.DeleteSingleMeasurements == packetCmd) {
			return PacketProfile.BMP_PUSH_MEASUREMENT_DELETE.getCommndValue();
		} else if (BMPCommand.GetLatest24hMeasurement == packetCmd || BMPCommand.GetLatestSingleMeasurement == packetCmd) {
			return PacketProfile.BMP_PUSH_MEASUREMENT_LATEST.getCommndValue();
		} else {
			return 0;
		}
	}

	@Override
	public byte[] getData() {
		if (packetCmd == BMPCommand.GetLatest24hMeasurement) {
			// The fetch payload is the count cut to one byte, then 0 for 24h or 1 for single; e.g.
			// latestNum 300 gives {44, 0}.
			byte[] data = { (byte) latestNum, 0 };
			return data;
		} else if (packetCmd == BMPCommand.GetLatestSingleMeasurement) {
			byte[] data = { (byte) latestNum, 1 };
			return data;
		} else if (packetCmd != null) {
			// Delete commands send their own status as one byte, e.g. 0xFF for delete all.
			byte[] data = { (byte) packetCmd.getStatus() };
			return data;
		} else {
			return null;
		}
	}

	public int getLatestNum() {
		return latestNum;
	}

	public BMPCommand getPacketCmd() {
		return packetCmd;
	}

	public void setLatestNum(int latestNum) {
		this.latestNum = latestNum;
	}

	public void setPacketCmd(BMPCommand packetCmd) {
		this.packetCmd = packetCmd;
	}
}
