/*
 * Holds the incoming-call reminder settings for a pedometer device: whether the reminder is on,
 * the delay before vibrating, the vibration pattern, its total duration and two strength levels.
 * It only stores values, and the setters accept any number without range checks.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.VibrationMode;

public class PedometerCallReminderInfo  {
	
	
	/**
	 *  信息类型
	 */
	private int remindType ;
	/**
	 * 是否使能来电提醒
	 */
	private boolean enableRemind;
	/**
	 * 震动延时
	 */
	private int vibrationDelay ;
	/**
	 * 震动模式
	 */
	private VibrationMode vibrationMode;
	/**
	 * 震动总时间
	 */
	private int vibrationTime;
	/**
	 * 震动强度1
	 */
	private int vibrationIntensity1;
	/**
	 * 震动强度2
	 */
	private int vibrationIntensity2;
	
	
	/**
	 * Fills in a default profile: remind type 1, delay 3, strengths 6 and 9, total time 8 and the
	 * INTERMITTENT_VIBRATION2 pattern. enableRemind is not set and stays false, so a caller must
	 * call setEnableRemind(true) to turn the reminder on.
	 */
	public PedometerCallReminderInfo(){
		remindType = 1;
		vibrationDelay = 3;
		vibrationIntensity1 = 6;
		vibrationIntensity2 = 9;
		vibrationMode = VibrationMode.INTERMITTENT_VIBRATION2;
		vibrationTime = 8;
	}
		
	public int getRemindType() {
		return remindType;
	}

	public int getVibrationDelay() {
		return vibrationDelay;
	}

	public int getVibrationIntensity1() {
		return vibrationIntensity1;
	}

	public int getVibrationIntensity2() {
		return vibrationIntensity2;
	}

	public VibrationMode getVibrationMode() {
		return vibrationMode;
	}

	public int getVibrationTime() {
		return vibrationTime;
	}
	
	 public boolean isEnableRemind() {
		return enableRemind;
	}

	public void setEnableRemind(boolean enableRemind) {
		this.enableRemind = enableRemind;
	}

	public void setRemindType(int remindType) {
		this.remindType = remindType;
	}
	
	public void setVibrationDelay(int vibrationDelay) {
		this.vibrationDelay = vibrationDelay;
	}

	public void setVibrationIntensity1(int vibrationIntensity1) {
		this.vibrationIntensity1 = vibrationIntensity1;
	}


	public void setVibrationIntensity2(int vibrationIntensity2) {
		this.vibrationIntensity2 = vibrationIntensity2;
	}

	public void setVibrationMode(VibrationMode vibrationMode) {
		this.vibrationMode = vibrationMode;
	}


	public void setVibrationTime(int vibrationTime) {
		this.vibrationTime = vibrationTime;
	}

	@Override
	public String toString() {
		// Lists every field, including enableRemind, so a logged object shows the full settings.
		return "PedometerCallReminderInfo [remindType=" + remindType + ", enableRemind=" + enableRemind
				+ ", vibrationDelay=" + vibrationDelay + ", vibrationMode=" + vibrationMode + ", vibrationTime="
				+ vibrationTime + ", vibrationIntensity1=" + vibrationIntensity1 + ", vibrationIntensity2="
				+ vibrationIntensity2 + "]";
	}
	
	

}
