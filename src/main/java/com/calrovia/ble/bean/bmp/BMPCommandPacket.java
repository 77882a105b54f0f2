/*
 * Builds an outgoing BMP command message from a BMPCommand. getCmd picks the packet profile
 * command for the group the command belongs to, and getData builds the payload. The two
 * latest-measurement requests send latestNum plus a selector byte, and other commands send their
 * own code as one byte.
 */
package com.calrovia.ble.bean.bmp;

import com.calrovia.ble.bean.DeviceMessage;
import com.calrovia.ble.bean.constant.PacketProfile;

public class BMPCommandPacket extends DeviceMessage {

	private BMPCommand packetCmd;
	private int latestNum;
	
	public BMPCommandPacket(BMPCommand cmd){
		this.packetCmd = cmd;
	}
	
	public BMPCommand getPacketCmd() {
		return packetCmd;
	}

	public void setPacketCmd(BMPCommand packetCmd) {
		this.packetCmd = packetCmd;
	}

	public int getLatestNum() {
		return latestNum;
	}

	public void setLatestNum(int latestNum) {
		this.latestNum = latestNum;
	}

	@Override
	public byte[] getData() {
		// Both latest requests send two bytes: the count cut to one byte, then 0 for the 24-hour
		// request or 1 for the single request; a latestNum of 300 is sent as 44.
		if(packetCmd == BMPCommand.GetLatest24hMeasurement){
			byte[] result = new byte[2];
			result[0] = (byte)latestNum;
			result[1] = (byte)0;
			return result;
		}
		else if(packetCmd == BMPCommand.GetLatestSingleMeasurement){
			byte[] result = new byte[2];
			result[0] = (byte)latestNum;
			result[1] = (byte)1;
			return result;
		}
		else if(packetCmd != null){
			return new byte[]{ (byte) this.packetCmd.getStatus() };
		}
		return null;
	}

	@Override
	public int getCmd() {
		if(BMPCommand.DeleteAllMeasurements == packetCmd
				|| BMPCommand.Delete24hMeasurements == packetCmd
				|| BMPCommand.DeleteSingleMeasurements == packetCmd){
			return PacketProfile.BMP_PUSH_MEASUREMENT_DELETE.getCommndValue();
		}
		else if(BMPCommand.GetLatest24hMeasurement == packetCmd
				|| BMPCommand.GetLatestSingleMeasurement == packetCmd){
			return PacketProfile.BMP_PUSH_MEASUREMENT_LATEST.getCommndValue();
		}
		else if(BMPCommand.ReadMeasurementTimeInterval == packetCmd){
			return PacketProfile.BMP_READ_MEASUREMENT_INTERVAL.getCommndValue();
		}
		// Unknown and a null command both fall through to 0.
		return 0;
	}


}
