/*
 * Decodes a BMP error record from a byte array inside the constructor: a code, a status, a
 * seven-byte timestamp and a flag byte whose low three bits become the booleans. The array needs
 * at least ten bytes, or the reads and copies throw. The setters only overwrite the decoded fields
 * afterwards.
 */
package com.calrovia.ble.bean.bmp;

import com.calrovia.ble.sleep.ByteFormatter;

public class BMPErrorData {

	private int code;
	private int measurementStatus;
	private String timestamp;
	private boolean isTimeValid;
	private boolean is24hMeasurement;
	private boolean is24hStartMeasurement;
	
	public BMPErrorData(byte[] data){
		int offset = 0;
		this.code = ByteFormatter.toUnsigned(data[offset]);
		// the status field is read from the same start offset as the code byte
		byte [] destinations = new byte[2];
		System.arraycopy(data, offset, destinations, 0, destinations.length);
		this.measurementStatus = ByteFormatter.bytesToInt(destinations);
		// Only the two status bytes advance the offset, so the timestamp covers indexes 2 to 8 and
		// the flag byte sits at index 9.
		offset += 2;
		destinations = new byte[7];
		System.arraycopy(data, offset, destinations, 0, destinations.length);
		timestamp = ByteFormatter.bytesToTimestamp(destinations);
		offset += 7;
		// Bit 0 sets isTimeValid, bit 1 sets is24hMeasurement and bit 2 sets
		// is24hStartMeasurement; a flag of 0x05 gives true, false, true, and higher bits are
		// ignored.
		byte timeFlag = data[offset];
        if((timeFlag&0x01) == 0x01) {
        	isTimeValid = true;
        }
        else{
        	isTimeValid = false;
        }
        if(((timeFlag&0x02)>>1) == 0x01) {
        	is24hMeasurement = true;
        }
        else{
        	is24hMeasurement = false;
        }
        if(((timeFlag&0x04)>>2) == 0x01) {
        	is24hStartMeasurement = true;
        }
        else{
        	is24hStartMeasurement = false;
        }
	}
	
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public int getMeasurementStatus() {
		return measurementStatus;
	}
	public void setMeasurementStatus(int measurementStatus) {
		this.measurementStatus = measurementStatus;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isTimeValid() {
		return isTimeValid;
	}

	public void setTimeValid(boolean isTimeValid) {
		this.isTimeValid = isTimeValid;
	}

	public boolean isIs24hMeasurement() {
		return is24hMeasurement;
	}

	public void setIs24hMeasurement(boolean is24hMeasurement) {
		this.is24hMeasurement = is24hMeasurement;
	}

	public boolean isIs24hStartMeasurement() {
		return is24hStartMeasurement;
	}

	public void setIs24hStartMeasurement(boolean is24hStartMeasurement) {
		this.is24hStartMeasurement = is24hStartMeasurement;
	}

	@Override
	public String toString() {
		return "BMPErrorData [code=" + code + ", measurementStatus="
				+ measurementStatus + ", timestamp=" + timestamp
				+ ", isTimeValid=" + isTimeValid + ", is24hMeasurement="
				+ is24hMeasurement + ", is24hStartMeasurement="
				+ is24hStartMeasurement + "]";
	}
	
	
}
