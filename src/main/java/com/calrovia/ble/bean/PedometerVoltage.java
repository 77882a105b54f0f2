/*
 * Holds one battery reading from a pedometer: a status flag, a reading value, a battery percentage
 * and a timestamp, plus an optional raw byte array. The constructor stamps readTime with the
 * current clock, so code that rebuilds a reading from stored data must call setReadTime afterwards
 * to keep the original time.
 */
package com.calrovia.ble.bean;

import java.util.Arrays;

public class PedometerVoltage {
	  /**
	   * Not set by the constructor, so it stays null until setSourceData is called, and toString
	   * then prints null for it.
	   */
	  private byte[] sourceData;
	 /**
	  * 
	  * <b>中文描述</b>：标识  1：正在充电， 2：停止充电， 3：低电量， 4：充满电<br>
	  * <b>English</b> :flag  1：Is charging，2：stop charging，3：low battery，4：full charge<br>
	     */
	  private int flag;
	 /**
	  * 
	  * <b>中文描述</b>：电量<br>
	  * <b>English</b> :voltage<br>
	     */
	  private float value;
	 /**
	  * 
	  * <b>中文描述</b>：电池秤量<br>
	  * <b>English</b> : batter capacity <br>
	     */
	  private int batteryPercentage;
	  private long readTime;
	  public PedometerVoltage(int flag,float value,int batteryPercentage){
		  this.flag=flag;
		  this.value=value;
		  // Epoch milliseconds from the wall clock at the moment this object is built.
		  this.readTime=System.currentTimeMillis();
		  this.batteryPercentage=batteryPercentage;
	  }
	  public byte[] getSourceData() {
		return sourceData;
	}
	public void setSourceData(byte[] sourceData) {
		// Stores the caller's array itself, so later changes to that array show through
		// getSourceData and toString.
		this.sourceData = sourceData;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public float getValue() {
		return value;
	}
	public void setValue(float value) {
		this.value = value;
	}
	public long getReadTime() {
		return readTime;
	}
	public void setReadTime(long readTime) {
		this.readTime = readTime;
	}
	public boolean isValid(){
    	return false;		
	}
	@Override
	public String toString() {
		return "Voltage [sourceData=" + Arrays.toString(sourceData) + ", flag="
				+ flag + ", value=" + value + ", readTime=" + readTime + "]";
	}
	public int getBatteryPercentage() {
		return batteryPercentage;
	}
	  public void setBatteryPercentage(int batteryPercentage) {
			this.batteryPercentage = batteryPercentage;
		}
}
