/*
 * Decodes an error record from a raw device payload of at least ten bytes into a code, a status, a
 * timestamp string and three flags. All parsing happens once in the constructor, and a shorter or
 * null array throws from it. The setters only overwrite the decoded values.
 */
package com.calrovia.ble.bean.bmp;

import com.calrovia.ble.util.ByteUtils;

/**
 * 异常血压数据
 *
 */
public class BMPErrorData {
	private int code;
	private int measurementStatus;
	private String timestamp;
	private boolean isTimeValid;
	private boolean is24hMeasurement;
	private boolean is24hStartMeasurement;

	public BMPErrorData(byte[] data) {
		// The code and the status overlap: the code is byte 0 alone, while the status is read from
		// bytes 0 and 1 together through ByteUtils.twoBytesToInt.
		this.code = ByteUtils.byteToInt(data[0]);
		byte[] dUStatus = new byte[2];
		System.arraycopy(data, 0, dUStatus, 0, 2);
		this.measurementStatus = ByteUtils.twoBytesToInt(dUStatus);

		// Bytes 2 to 8 hold the seven-byte time that ByteUtils.bytesToTimestamp turns into the
		// timestamp string.
		byte[] DUTime = new byte[7];
		System.arraycopy(data, 2, DUTime, 0, 7);
		this.timestamp = ByteUtils.bytesToTimestamp(DUTime);

		// Byte 9 is a flag set: bit 0 marks a valid time, bit 1 a 24h measurement, bit 2 the start
		// of a 24h run. For example, 0x05 gives a valid time and a 24h start, but not a 24h
		// measurement.
		this.isTimeValid = (data[9] & 0x01) == 1;
		this.is24hMeasurement = ((data[9] & 0x02) >> 1) == 1;
		this.is24hStartMeasurement = ((data[9] & 0x04) >> 2) == 1;
	}

	public int getCode() {
		return code;
	}

	public int getMeasurementStatus() {
		return measurementStatus;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public boolean isIs24hMeasurement() {
		return is24hMeasurement;
	}

	public boolean isIs24hStartMeasurement() {
		return is24hStartMeasurement;
	}

	public boolean isTimeValid() {
		return isTimeValid;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setIs24hMeasurement(boolean is24hMeasurement) {
		this.is24hMeasurement = is24hMeasurement;
	}

	public void setIs24hStartMeasurement(boolean is24hStartMeasurement) {
		this.is24hStartMeasurement = is24hStartMeasurement;
	}

	public void setMeasurementStatus(int measurementStatus) {
		this.measurementStatus = measurementStatus;
	}

	public void setTimeValid(boolean isTimeValid) {
		this.isTimeValid = isTimeValid;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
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
