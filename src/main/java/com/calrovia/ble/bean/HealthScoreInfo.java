/*
 * Builds a health-score push message. The command comes from the device-message packet profile,
 * and the payload is four bytes: command, type, length and score value.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PacketProfile;

/**
 * 健康评分信息
 *
 */
public class HealthScoreInfo extends DeviceMessage {
	/**
	 * Type is always 1 and length always 1, for one value byte; a value above 255 wraps when cast.
	 */
	private int type =1;
	private int length;
	private int value;
	
	public HealthScoreInfo(int value)
	{
		this.length = 1 ;
		this.cmd = PacketProfile.PUSH_DEVICE_MESSAGE.getCommndValue();
		this.value = value;
	}


	@Override
	public int getCmd() {
		return cmd;
	}

	@Override
	public byte[] getData()
	{
		return new byte[] { (byte) cmd , (byte)type ,(byte)length,(byte) value  };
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
	public String toString() {
		return "HealthScoreInfo [type=" + type + ", length=" + length + ", value=" + value + "]";
	}

}
