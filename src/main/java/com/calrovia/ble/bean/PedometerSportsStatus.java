/*
 * Base for sports session status objects, holding the dataType code, the sportsMode that its
 * constructor sets to RUNNING, and a reserved value; the fields are protected so subclasses such
 * as PedometerRunningStatus read them directly.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

public class PedometerSportsStatus {
	/**
	 * 运动数据类型0：手动运动，1：自动运动
	 */
	protected int dataType;
	/**
	 * 运动模式
	 */
	protected PedometerSportsType sportsMode;
	protected int reserved;
	
	
	public PedometerSportsStatus(){
		sportsMode=PedometerSportsType.RUNNING;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public PedometerSportsType getSportsMode() {
		return sportsMode;
	}

	public void setSportsMode(PedometerSportsType sportsMode) {
		this.sportsMode = sportsMode;
	}

	public int getReserved() {
		return reserved;
	}

	public void setReserved(int reserved) {
		this.reserved = reserved;
	}
	
	

}
