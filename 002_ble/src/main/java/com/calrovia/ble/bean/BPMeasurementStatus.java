/*
 * Splits a blood-pressure measurement status word into single flags: the constructor keeps the raw
 * bytes and decodes them at once, the getters then return the decoded fields, and the setters may
 * overwrite them.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.telephony.ByteUtils;

import java.util.Arrays;

public class BPMeasurementStatus {

	public BPMeasurementStatus(byte[] data) {
		this.data = data;
		parseMeasurementStatus(data);
	}

	private int bodyMovement;
	private int cuffFit;
	private int irregularPulse;
	private int pulseRateRange;
	private int measurementPosition;
	private byte[] data;

	private void parseMeasurementStatus(byte[] data) {
		// With null or empty input every flag stays 0, and toString still shows the raw array as
		// given.
		if (data == null || data.length == 0) {
			return;
		}
		int status = ByteUtils.bytesToInt(data);
		bodyMovement = status & 0x0001;
		cuffFit = (status & 0x0002) >> 1;
		irregularPulse = (status & 0x0004) >> 2;
		// Bits 4 and 3 form a two-bit value from 0 to 3, with bit 4 as the high bit; status 0x18
		// gives 1*2+1 = 3, and 0x10 gives 2.
		pulseRateRange = ((status & 0x0010) >> 4) * 2 + ((status & 0x0008) >> 3);
		measurementPosition = (status & 0x0020) >> 5;

	}

	public int getBodyMovement() {
		return bodyMovement;
	}

	public int getCuffFit() {
		return cuffFit;
	}

	public int getIrregularPulse() {
		return irregularPulse;
	}

	public int getMeasurementPosition() {
		return measurementPosition;
	}

	public int getPulseRateRange() {
		return pulseRateRange;
	}

	public void setBodyMovement(int bodyMovement) {
		this.bodyMovement = bodyMovement;
	}

	public void setCuffFit(int cuffFit) {
		this.cuffFit = cuffFit;
	}

	public void setIrregularPulse(int irregularPulse) {
		this.irregularPulse = irregularPulse;
	}

	public void setMeasurementPosition(int measurementPosition) {
		this.measurementPosition = measurementPosition;
	}

	public void setPulseRateRange(int pulseRateRange) {
		this.pulseRateRange = pulseRateRange;
	}

	@Override
	public String toString() {
		return "BPMeasurementStatus [bodyMovement=" + bodyMovement + ", cuffFit=" + cuffFit + ", irregularPulse=" + irregularPulse + ", pulseRateRange=" + pulseRateRange + ", measurementPosition=" + measurementPosition + ", data=" + Arrays.toString(data) + "]";
	}

}
