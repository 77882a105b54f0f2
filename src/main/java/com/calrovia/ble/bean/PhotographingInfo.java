/*
 * Builds the four-byte camera message pushed to the device: the command, type marker 2, length 1
 * and a single value byte.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PacketProfile;

public class PhotographingInfo extends DeviceMessage {
	/**
	 * 
	 * <b>中文描述</b>：拍照标志<br>
	 * <b>ENGLISH</b> : MARK<br>
	 */
	private int type = 2;
	/**
	 * 
	 * <b>中文描述</b>：数据长度<br>
	 * <b>ENGLISH</b> : DATA LENGTH<br>
	 */
	private int length = 1;
	/**
	 * 
	 * <b>中文描述</b>：拍照或停止拍照<br>
	 * <b>ENGLISH </b>: TAKE A PICTURE OR STOP TAKE A PICTURE<br>
	 * 
	 */
	private int value;


	/**
	 * cmd is fixed to the push-device-message command, so the caller only chooses the value.
	 */
	public PhotographingInfo(int value){
	    this.cmd=PacketProfile.PUSH_DEVICE_MESSAGE.getCommndValue();
		this.value=value;
	}
	public int getLength() {
		return length;
	}
	public int getValue() {
		return value;
	}
	public void setValue(int value) {
		this.value = value;
	}
	@Override
	public byte[] getData() {
		// Each field is cast to byte, keeping only its low 8 bits; for example, a value of 257 is
		// sent as 1.
		byte[] bytes=new byte[4];
		bytes[0]=(byte) cmd;
		bytes[1]=(byte) type;
		bytes[2]=(byte)length;
		bytes[3]=(byte) value;
		return bytes;
	}
	@Override
    public int getCmd() {
	   return cmd;
    }
	@Override
	public String toString() {
		return "PhotographingInfo [type=" + type + ", length=" + length
				+ ", value=" + value + "]";
	}
	
}
