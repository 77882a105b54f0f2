/*
 * Holds one blood glucose reading, made of a UTC value and a concentration, together with the
 * device and broadcast IDs inherited from BaseDeviceData. The unit is stored as display text.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.BloodGlucoseMeasureUnit;

public class BloodGlucoseData extends BaseDeviceData
{
	public BloodGlucoseData()
	{
	}
	
	private int utc;
	private float concentration;	
	private String unit;
	
	public int getUtc()
	{
		return utc;
	}
	public void setUtc(int utc)
	{
		this.utc = utc;
	}
	public float getConcentration()
	{
		return concentration;
	}
	public void setConcentration(float concentration)
	{
		this.concentration = concentration;
	}
	public String getUnit()
	{
		return unit;
	}
	public void setUnit(BloodGlucoseMeasureUnit unit)
	{
		// mmol/L is the default, so any unit other than KG_PER_L, including null, is stored as
		// mmol/L.
		this.unit = "mmol/L";
		if(BloodGlucoseMeasureUnit.KG_PER_L==unit)
		{
			this.unit = "kg/L";
		}
	}
	@Override
	public String toString()
	{
		return "BloodGlucoseData [utc=" + utc + ", concentration=" + concentration + ", unit=" + unit + ", deviceId=" + deviceId + ", broadcastId="
				+ broadcastId + "]";
	}
}
