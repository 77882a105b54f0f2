/*
 * Builds the three-byte positioning message pushed to the device: the push-device-message command,
 * type 3 and length 0, with no payload bytes.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PacketProfile;

public class PositioningInfo extends DeviceMessage {
    private static final int type=3;
    private static final int length=0;
    public   PositioningInfo(){
    	this.cmd=PacketProfile.PUSH_DEVICE_MESSAGE.getCommndValue();
    }
	@Override
	public byte[] getData() {
		byte[] bytes=new byte[3];
		bytes[0]=(byte) cmd;
		bytes[1]=type;
		bytes[2]=length;
		return bytes;
	}
	@Override
	public int getCmd() {
		return cmd; 
	}


}
