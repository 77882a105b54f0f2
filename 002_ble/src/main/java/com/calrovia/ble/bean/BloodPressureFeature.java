/*
 * Decodes the feature bits a blood-pressure device reports into six boolean capability flags. The
 * constructor reads the data as a little-endian short and tests one bit per flag, bits 0 to 5. The
 * getters return these results, the setters can replace them afterwards, and toString lists all
 * six.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.telephony.ByteUtils;

import java.nio.ByteOrder;

/**
 * 血压设备属性类
 */

public class BloodPressureFeature
{
	
    /**
     * Holds the capability flags as decoded; bits above 5 in the feature word are ignored.
     */
    private boolean                      isSupportBodyMovement;

    private boolean                      isSupportCuffFit;

    private boolean                      isSupportIrregularPulse;

    private boolean                      isSupportPulseRateRange;

    private boolean                      isSupportMeasurementPosition;

    private boolean                      isSupportMultipleBond;

    public BloodPressureFeature( byte[] data)
    {
        // Byte order matters: the data {0x21, 0x00} yields 0x0021, which sets body movement (bit
        // 0) and multiple bond (bit 5) and leaves the other four false.
        short feature = ByteUtils.bytesToShort( data, ByteOrder.LITTLE_ENDIAN );
        // Comparing with 1 works here because masking with 0x0001 can only give 0 or 1. The other
        // flags compare with their own mask, because a set bit keeps its weight, for example
        // 0x0004 rather than 1.
        isSupportBodyMovement = ( feature & 0x0001 ) == 1;
        isSupportCuffFit = ( feature & 0x0002 ) == 0x0002;
        isSupportIrregularPulse = ( feature & 0x0004 ) == 0x0004;
        isSupportPulseRateRange = ( feature & 0x0008 ) == 0x0008;
        isSupportMeasurementPosition = ( feature & 0x0010 ) == 0x0010;
        isSupportMultipleBond = ( feature & 0x0020 ) == 0x0020;

    }

	/**
	 * @return the isSupportBodyMovement
	 */
	public boolean isSupportBodyMovement()
	{
		return isSupportBodyMovement;
	}

	/**
	 * @return the isSupportCuffFit
	 */
	public boolean isSupportCuffFit()
	{
		return isSupportCuffFit;
	}

	/**
	 * @return the isSupportIrregularPulse
	 */
	public boolean isSupportIrregularPulse()
	{
		return isSupportIrregularPulse;
	}

	/**
	 * @return the isSupportMeasurementPosition
	 */
	public boolean isSupportMeasurementPosition()
	{
		return isSupportMeasurementPosition;
	}

	/**
	 * @return the isSupportMultipleBond
	 */
	public boolean isSupportMultipleBond()
	{
		return isSupportMultipleBond;
	}

	/**
	 * @return the isSupportPulseRateRange
	 */
	public boolean isSupportPulseRateRange()
	{
		return isSupportPulseRateRange;
	}

	/**
	 * @param isSupportBodyMovement the isSupportBodyMovement to set
	 */
	public void setSupportBodyMovement( boolean isSupportBodyMovement )
	{
		this.isSupportBodyMovement = isSupportBodyMovement;
	}

	/**
	 * @param isSupportCuffFit the isSupportCuffFit to set
	 */
	public void setSupportCuffFit( boolean isSupportCuffFit )
	{
		this.isSupportCuffFit = isSupportCuffFit;
	}

	/**
	 * @param isSupportIrregularPulse the isSupportIrregularPulse to set
	 */
	public void setSupportIrregularPulse( boolean isSupportIrregularPulse )
	{
		this.isSupportIrregularPulse = isSupportIrregularPulse;
	}

	/**
	 * @param isSupportMeasurementPosition the isSupportMeasurementPosition to set
	 */
	public void setSupportMeasurementPosition( boolean isSupportMeasurementPosition )
	{
		this.isSupportMeasurementPosition = isSupportMeasurementPosition;
	}

	/**
	 * @param isSupportMultipleBond the isSupportMultipleBond to set
	 */
	public void setSupportMultipleBond( boolean isSupportMultipleBond )
	{
		this.isSupportMultipleBond = isSupportMultipleBond;
	}

	/**
	 * @param isSupportPulseRateRange the isSupportPulseRateRange to set
	 */
	public void setSupportPulseRateRange( boolean isSupportPulseRateRange )
	{
		this.isSupportPulseRateRange = isSupportPulseRateRange;
	}

	/**
	 * Reports the current flags, so values changed through the setters show here in place of what
	 * was parsed.
	 */
	@Override
	public String toString()
	{
		return "BloodPressureFeature [isSupportBodyMovement=" + isSupportBodyMovement + ", isSupportCuffFit=" + isSupportCuffFit + ", isSupportIrregularPulse=" + isSupportIrregularPulse + ", isSupportPulseRateRange=" + isSupportPulseRateRange + ", isSupportMeasurementPosition=" + isSupportMeasurementPosition + ", isSupportMultipleBond=" + isSupportMultipleBond + "]";
	}

}
