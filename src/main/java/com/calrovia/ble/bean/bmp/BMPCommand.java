/*
 * Maps one-byte command codes to BMP commands; getCommand scans all values and returns Unknown
 * (code 0) for any unlisted code, such as 0x04.
 */
package com.calrovia.ble.bean.bmp;

public enum BMPCommand {
	Unknown(0),	
	GetLatest24hMeasurement(0x01),
	GetLatestSingleMeasurement(0x02),
	DeleteAllMeasurements(0xFF),
	Delete24hMeasurements(0xEE),
	DeleteSingleMeasurements(0xDD),
	ReadMeasurementTimeInterval(0x03);
	
	BMPCommand(int status){
		this.status=status;
	}
	private int status;	
	public int getStatus() {
		return status;
	}
	public static BMPCommand getCommand(int status){
		for(BMPCommand mode:BMPCommand.values()){
			if(mode.getStatus()==status) return mode;
		}
		return Unknown;
	}
}
