/*
 * Wraps one integer value in a type–length–value message sent under the device-message command,
 * with type fixed at 2 and length at 1.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PacketProfile;

public class PhotographingInfo extends DeviceMessage {
	
	/**
	 *  信息类型（类型，长度，值）
	 */
	private int type = 2 ;
	/**
	 * 长度(PhotographingInfo中, 此项固定值为  1)
	 */
	private int length = 1;
	/**
	 * 值，自定义
	 */
	private int value ;
	
	public PhotographingInfo(int value){
		cmd = PacketProfile.PUSH_DEVICE_MESSAGE.getCommndValue();	
		this.value = value;
	}
	
	@Override
	public int getCmd() {
		return cmd;
	}
	
	@Override
	public byte[] getData() {
		// Produces four bytes: command, type, length, value. A value of 3 gives {cmd, 2, 1, 3},
		// and a value above 255 keeps only its low 8 bits.
		return new byte[] { (byte) cmd, (byte) type, (byte) length, (byte) value };
	}
	/**
	 * 长度(PhotographingInfo中, 此项固定值为  1)
	 */
	public int getLength() {
		return length;
	}

	/**
	 * 值
	 */
	public int getValue() {
		return value;
	}

	/**
	 * 设置值
	 * @param value
	 *            Integer
	 */
	public void setValue(int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "PhotographingInfo [type=" + type + ", length=" + length + ", value=" + value + "]";
	}
	

}
