/*
 * Models a mood-record reminder setting and turns it into an 11-byte command packet. The setters
 * fill the fields, and getData reads all of them at once, so every value should be set before it
 * is called.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.config2.CryptoUtil;
import com.calrovia.ble.sleep.ByteFormatter;

public class MoodRecordReminder extends DeviceMessage {

	private boolean enable;
	private String startTime;
	private String endTime;
	private int vibrationTime;
	private int vibrationInterval;
	/**
	 * Counts the payload bytes after the length byte: indices 4 through 10 inclusive make 7.
	 */
	private static final int FIXED_LENGTH = 7;
	private static final int type = 0x01;

	public MoodRecordReminder() {
		// The command code comes from the push-mood-record profile entry and becomes the first
		// byte of the packet.
		cmd = PacketProfile.PUSH_MOOD_RECORD.getCommndValue();
	}

	public boolean isEnable() {
		return enable;
	}

	/**
	 * 设置 开关
	 * 
	 * @param enable
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getStartTime() {
		return startTime;
	}

	/**
	 * 设置 开始时间
	 * 
	 * @param startTime
	 */
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	/**
	 * 设置 结束时间
	 * 
	 * @param endTime
	 */
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public int getVibrationTime() {
		return vibrationTime;
	}

	/**
	 * 设置 震动次数
	 * 
	 * @param vibrationTime
	 */
	public void setVibrationTime(int vibrationTime) {
		this.vibrationTime = vibrationTime;
	}

	public int getVibrationInterval() {
		return vibrationInterval;
	}

	/**
	 * 设置 震动间隔
	 * 
	 * @param vibrationInterval
	 */
	public void setVibrationInterval(int vibrationInterval) {
		this.vibrationInterval = vibrationInterval;
	}
	
	@Override
	public byte[] getData() {
		// Byte layout: cmd, type, enable, length, start hour and minute, end hour and minute, two
		// interval bytes, then the vibration count.
		byte[] data = new byte[11];
		data[DATA_CMD_INDEX] = (byte) cmd;
		data[DATA_TYPE_INDEX] = (byte) type;
		data[DATA_ENABLE_INDEX] = (byte) (enable ? 1 : 0);
		data[DATA_LENGTH_INDEX] = FIXED_LENGTH;
		// Each hour and minute takes one byte, parsed from the time string by CryptoUtil.
		data[DATA_START_TIME_INDEX] = (byte) CryptoUtil.parseHour(startTime);
		data[DATA_START_TIME_INDEX + 1] = (byte) CryptoUtil.parseMinute(startTime);
		data[DATA_DATA_END_TIME_INDEX] = (byte) CryptoUtil.parseHour(endTime);
		data[DATA_DATA_END_TIME_INDEX + 1] = (byte) CryptoUtil.parseMinute(endTime);
		// The short cast keeps only the low 16 bits, so an interval above 32767 wraps. The byte
		// order is whatever ByteFormatter.shortToBytes produces.
		byte[] vib = ByteFormatter.shortToBytes((short) vibrationInterval);
		System.arraycopy(vib, 0, data, DATA_VIBRATION_INTERVAL_INDEX, 2);
		// Only the low 8 bits survive, so a count of 300 is sent as 44.
		data[DATA_VIBRATION_TIME_INDEX] = (byte) vibrationTime;
		return data;
	}
	
	private static final int DATA_CMD_INDEX = 0;
	private static final int DATA_TYPE_INDEX = 1;
	private static final int DATA_ENABLE_INDEX = 2;
	private static final int DATA_LENGTH_INDEX = 3;
	private static final int DATA_START_TIME_INDEX = 4;
	private static final int DATA_DATA_END_TIME_INDEX = 6;
	private static final int DATA_VIBRATION_INTERVAL_INDEX = 8;
	private static final int DATA_VIBRATION_TIME_INDEX = 10;


	@Override
	public int getCmd() {
		return cmd;
	}

	@Override
	public String toString() {
		return "MoodRecordReminder [enable=" + enable + ", startTime=" + startTime + ", endTime=" + endTime
				+ ", vibrationTime=" + vibrationTime + ", vibrationInterval=" + vibrationInterval + "]";
	}
	
	
	
}
