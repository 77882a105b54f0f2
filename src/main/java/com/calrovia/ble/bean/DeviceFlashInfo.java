/*
 * Holds one flash memory region read from a device: start and end addresses and the data as
 * strings, plus a FlashInfoType. Every getter and setter synchronizes on the instance, so a value
 * written by one thread is visible to a later accessor call on another.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.FlashInfoType;

public class DeviceFlashInfo {
	
	private String startAddress;
	private String endAddress;
	private FlashInfoType flashInfoType;
	private String data;
	
	public synchronized String getStartAddress() {
		return startAddress;
	}
	public synchronized void setStartAddress(String startAddress) {
		this.startAddress = startAddress;
	}
	public synchronized String getEndAddress() {
		return endAddress;
	}
	
	public synchronized void setEndAddress(String endAddress) {
		this.endAddress = endAddress;
	}
	public synchronized FlashInfoType getFlashInfoType() {
		return flashInfoType;
	}
	public synchronized void setFlashInfoType(FlashInfoType flashInfoType) {
		this.flashInfoType = flashInfoType;
	}
	public synchronized String getData() {
		return data;
	}
	public synchronized void setData(String data) {
		this.data = data;
	}
	
	
	@Override
	public String toString() {
		return "DeviceFlashInfo [startAddress=" + startAddress + ", endAddress=" + endAddress + ", flashInfoType=" + flashInfoType + ", data=" + data + "]";
	}
	/**
	 * Gives the same text as toString but leaves out data. Unlike the accessors, neither of these
	 * two methods synchronizes.
	 */
	public String formatString() {
		return "[startAddress=" + startAddress + ", endAddress=" + endAddress + ", flashInfoType=" + flashInfoType + "]";
	}
	
	
	

}
