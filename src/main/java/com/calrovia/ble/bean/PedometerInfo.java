package com.calrovia.ble.bean;

/**
 * What a pedometer tells about itself before it uploads: MAC, model, versions, time zone, its
 * heart-rate detection window, or the number of records it is about to send.
 */
public class PedometerInfo {
	private String macAddress;
	private String modelNumber;
	private String softwareVersion;
	private String hardwareVersion;
	private float currentTimeZone;
	private boolean enableHeartRateDetection;
	private String disableDetectionStartTime;
	private String disableDetectionEndTime;
	/** null until the device announces how many records follow. */
	private Integer measurementDataSize;

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	/** Hours from UTC, in steps of a quarter hour. */
	public void setCurrentTimeZone(float currentTimeZone) {
		this.currentTimeZone = currentTimeZone;
	}

	public void setEnableHeartRateDetection(boolean enableHeartRateDetection) {
		this.enableHeartRateDetection = enableHeartRateDetection;
	}

	public void setDisableDetectionStartTime(String disableDetectionStartTime) {
		this.disableDetectionStartTime = disableDetectionStartTime;
	}

	public void setDisableDetectionEndTime(String disableDetectionEndTime) {
		this.disableDetectionEndTime = disableDetectionEndTime;
	}

	public Integer getMeasurementDataSize() {
		return measurementDataSize;
	}

	public void setMeasurementDataSize(int measurementDataSize) {
		this.measurementDataSize = measurementDataSize;
	}

	@Override
	public String toString() {
		return "PedometerInfo [macAddress=" + macAddress + ", modelNumber=" + modelNumber + ", softwareVersion="
				+ softwareVersion + ", hardwareVersion=" + hardwareVersion + ", currentTimeZone=" + currentTimeZone
				+ ", enableHeartRateDetection=" + enableHeartRateDetection + ", disableDetectionStartTime="
				+ disableDetectionStartTime + ", disableDetectionEndTime=" + disableDetectionEndTime
				+ ", measurementDataSize=" + measurementDataSize + "]";
	}
}
