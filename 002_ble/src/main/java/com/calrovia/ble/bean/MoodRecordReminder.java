/*
 * Builds the fixed 11-byte packet that sends mood-record collection settings to a device. Callers
 * fill the fields through the setters, then getData lays them out behind a four-byte header. The
 * command value is read once from PacketProfile in the constructor, and getCmd and getData both
 * reuse it.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.common.TimeUtil;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.util.ByteUtil;

/** 情绪数据记录设置  */
public class MoodRecordReminder extends DeviceMessage{
	/** 此项固定值 */
	private final static int type = 1;
	/** 固定值 FIXED_LENGTH*/
	private final static int FIXED_LENGTH = 7;
	/** 开启状态 ，true：开启开关*/
	private boolean enable; 
	/**  开始时间，ex: 00:00 */
	private String startTime;
	/** 结束时间 ，ex: 00:00*/
	private String endTime;
	/** 采集间隔，整数*/
	private int vibrationInterval;
	/** 采集时长，整数*/
	private int vibrationTime;
	
	public MoodRecordReminder(){
		cmd = PacketProfile.PUSH_MOOD_RECORD.getCommndValue();
	}
	
	@Override
	public int getCmd() {
		return cmd;
	}
	
	/**
	 * 情绪数据采集参数
	 * 
	 * @return data
	 */
	@Override
	public byte[] getData() {
		// Four header bytes (command, type, enable flag, length) plus the seven payload bytes give
		// 11, while data[3] carries only the payload size of 7.
		int length = FIXED_LENGTH + 4;
		byte[] data = new byte[length];
		data[0] = (byte) cmd;
		data[1] = (byte) type;
		// the enable flag precedes the length byte
		data[2] = enable?(byte) 1:(byte) 0;
		data[3] = (byte) FIXED_LENGTH;
		// startTime and endTime are read here, so both must be set before getData is called; each
		// time string becomes one hour byte and one minute byte.
		data[4] = (byte) TimeUtil.hourOf(startTime);
		data[5] = (byte) TimeUtil.minuteOf(startTime);
		data[6] = (byte) TimeUtil.hourOf(endTime);
		data[7] = (byte) TimeUtil.minuteOf(endTime);
		// The interval is cut to 16 bits and written to indexes 8 and 9 in the byte order ByteUtil
		// uses. vibrationTime keeps only its low 8 bits, so 300 would go out as 44.
		System.arraycopy(ByteUtil.shortToBytes((short) vibrationInterval), 0, data, 8, 2);
		data[10] = (byte) vibrationTime;
		return data;
	}
	
	public String getEndTime() {
		return endTime;
	}

	public String getStartTime() {
		return startTime;
	}
	
	public int getVibrationInterval() {
		return vibrationInterval;
	}

	public int getVibrationTime() {
		return vibrationTime;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setVibrationInterval(int vibrationInterval) {
		this.vibrationInterval = vibrationInterval;
	}

	public void setVibrationTime(int vibrationTime) {
		this.vibrationTime = vibrationTime;
	}

	

	@Override
	public String toString() {
		return "MoodRecordReminder [enable=" + enable + ", startTime=" + startTime + ", endTime=" + endTime + ", vibrationTime="
				+ vibrationTime + ", vibrationInterval=" + vibrationInterval + "]";
	}

}
