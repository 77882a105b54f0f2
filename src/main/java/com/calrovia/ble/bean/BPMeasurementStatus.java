/*
 * Decodes a blood pressure measurement status field into separate flag values as soon as an
 * instance is built. The bytes are read as one short through ByteFormatter and then masked bit by
 * bit. The raw array is kept and printed by toString, and the setters can overwrite any decoded
 * flag afterwards.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.sleep.ByteFormatter;

import java.util.Arrays;

public class BPMeasurementStatus
{
	private int bodyMovement;

	private int cuffFit;

	private int irregularPulse;
	private int pulseRateRange;
	private int measurementPosition;

	private byte[] data;

	public BPMeasurementStatus(byte[] data)
	{
		this.data = data;
		this.parseMeasurementStatus(data);
	}

	public int getBodyMovement()
	{
		return bodyMovement;
	}

	public void setBodyMovement(int bodyMovement)
	{
		this.bodyMovement = bodyMovement;
	}

	public int getCuffFit()
	{
		return cuffFit;
	}

	public void setCuffFit(int cuffFit)
	{
		this.cuffFit = cuffFit;
	}

	public int getIrregularPulse()
	{
		return irregularPulse;
	}

	public void setIrregularPulse(int irregularPulse)
	{
		this.irregularPulse = irregularPulse;
	}

	public int getPulseRateRange()
	{
		return pulseRateRange;
	}

	public void setPulseRateRange(int pulseRateRange)
	{
		this.pulseRateRange = pulseRateRange;
	}

	public int getMeasurementPosition()
	{
		return measurementPosition;
	}

	public void setMeasurementPosition(int measurementPosition)
	{
		this.measurementPosition = measurementPosition;
	}

	@Override
	public String toString()
	{
		return "BPMeasurementStatus [bodyMovement=" + bodyMovement + ", cuffFit=" + cuffFit + ", irregularPulse="
				+ irregularPulse + ", pulseRateRange=" + pulseRateRange + ", measurementPosition="
				+ measurementPosition + ", data=" + Arrays.toString(data) + "]";
	}

	// Decodes the measurement status bit flags
	private void parseMeasurementStatus(byte[] status)
	{
		// Null or empty input leaves every flag at its default of zero.
		if (status == null || status.length == 0)
			return;
		int value = ByteFormatter.bytesToShort(status);
		bodyMovement = value & 0x01;
		cuffFit = (value & 0x02) >> 1;
		irregularPulse = (value & 0x04) >> 2;
		// Bits 3 and 4 form a two-bit value from 0 to 3, with bit 4 as the high bit; for example
		// 0x18 gives 2*1 + 1 = 3.
		pulseRateRange = 2 * ((value & 0x10) >> 4) + ((value & 0x08) >> 3);
		measurementPosition = (value & 0x20) >> 5;
	}
}
