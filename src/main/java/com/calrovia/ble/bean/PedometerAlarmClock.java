/*
 * Holds one pedometer alarm setting through plain getters and setters, and turns it into the
 * nine-byte alarm clock command through getBytes. The setters only store values and check nothing.
 * getBytes reads every field, so all of them, above all vibrationMode, must be set before it is
 * called.
 */
package com.calrovia.ble.bean;

import java.util.List;

import com.calrovia.ble.bean.constant.VibrationMode;
import com.calrovia.ble.bean.constant.WeekDay;

/**
 * One alarm of a pedometer: time is "HH:mm"; a null repeatDay rings once.
 */
public class PedometerAlarmClock {
	private String deviceId;
	private boolean enableSwitch;
	private String time;
	private List<WeekDay> repeatDay;
	private VibrationMode vibrationMode;
	private int vibrationDuration;
	private int vibrationIntensity1;
	private int vibrationIntensity2;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public boolean isEnableSwitch() {
		return enableSwitch;
	}

	public void setEnableSwitch(boolean enableSwitch) {
		this.enableSwitch = enableSwitch;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public List<WeekDay> getRepeatDay() {
		return repeatDay;
	}

	public void setRepeatDay(List<WeekDay> repeatDay) {
		this.repeatDay = repeatDay;
	}

	public VibrationMode getVibrationMode() {
		return vibrationMode;
	}

	public void setVibrationMode(VibrationMode vibrationMode) {
		this.vibrationMode = vibrationMode;
	}

	public int getVibrationDuration() {
		return vibrationDuration;
	}

	public void setVibrationDuration(int vibrationDuration) {
		this.vibrationDuration = vibrationDuration;
	}

	public int getVibrationIntensity1() {
		return vibrationIntensity1;
	}

	public void setVibrationIntensity1(int vibrationIntensity1) {
		this.vibrationIntensity1 = vibrationIntensity1;
	}

	public int getVibrationIntensity2() {
		return vibrationIntensity2;
	}

	public void setVibrationIntensity2(int vibrationIntensity2) {
		this.vibrationIntensity2 = vibrationIntensity2;
	}

	/**
	 * The alarm clock command: [0x42, switch 1/0, hour, minute, repeat days, vibration mode,
	 * duration, intensity 1, intensity 2].
	 */
	public byte[] getBytes() {
		// Each int is narrowed by a byte cast that keeps only its low 8 bits, so a
		// vibrationDuration of 300 goes out as 44. Values above 127 turn negative in Java but keep
		// their bit pattern on the wire. Hour, minute and the repeat-day byte come from CryptoUtil
		// helpers that read time and repeatDay. vibrationMode.getValue() throws
		// NullPointerException if no mode was set.
		return new byte[] { BleGattUuids.DOWNLOAD_INFORMATION_ALARM_CLOCK_COMMAND,
				(byte) (enableSwitch ? 1 : 0),
				(byte) com.calrovia.ble.config2.CryptoUtil.parseHour(time),
				(byte) com.calrovia.ble.config2.CryptoUtil.parseMinute(time),
				com.calrovia.ble.config2.CryptoUtil.encodeRepeatDays(repeatDay),
				(byte) vibrationMode.getValue(), (byte) vibrationDuration,
				(byte) vibrationIntensity1, (byte) vibrationIntensity2 };
	}
}
