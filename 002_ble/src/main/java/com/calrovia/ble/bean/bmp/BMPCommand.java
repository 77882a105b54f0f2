/*
 * Maps each BMP command to an integer code; getCommand scans every constant for a matching code
 * and returns Unknown when none matches.
 */
package com.calrovia.ble.bean.bmp;

public enum BMPCommand {
	Unknown(0),
	GetLatest24hMeasurement(1),
	GetLatestSingleMeasurement(2), 
	DeleteAllMeasurements(0xFF), 
	Delete24hMeasurements(0xee), 
	DeleteSingleMeasurements(0xdd);
	
	private int status;
	private BMPCommand(int status){
		this.status = status;
	}
	
	public static BMPCommand getCommand(int status){
		for(BMPCommand item:values()){
			if(item.getStatus() == status){
				return item;
			}
		}
		return Unknown;
	}
	public int getStatus() {
		return status;
	}
}
