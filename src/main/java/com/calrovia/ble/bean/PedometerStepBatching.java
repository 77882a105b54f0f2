/*
 * Holds one deprecated batch of step counts, appended in order, with a battery voltage, a
 * remaining count and a start time kept both as utc seconds and as a Date. setUtc and setDate keep
 * those two in step, and equals and hashCode depend only on sendingPeriod and utc.
 */
package com.calrovia.ble.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Deprecated
public class PedometerStepBatching {
	
	/**
	 * The defaults of 2 and 20 apply until the setters are called.
	 */
	private int sendingPeriod = 2;
	private int deltaUtc= 20;
	
	private long utc;
	
	
	private float batteryVoltage;
	
	private int remainCount;

	private List steps ;
	
	
	private Date date;
	
	public PedometerStepBatching(){
		steps = new ArrayList();
		date = new Date();
	}

	public int getSendingPeriod() {
		return sendingPeriod;
	}

	public void setSendingPeriod(int sendingPeriod) {
		this.sendingPeriod = sendingPeriod;
	}

	public int getDeltaUtc() {
		return deltaUtc;
	}

	public void setDeltaUtc(int deltaUtc) {
		this.deltaUtc = deltaUtc;
	}

	public long getUtc() {
		return utc;
	}

	public void setUtc(long utc) {
		this.utc = utc;
		// Updates the existing Date in place rather than replacing it, so a Date returned by
		// getDate changes as well; utc 5 becomes 5000 ms.
		date.setTime(utc * 1000);
	}
	
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		// A null date is ignored, leaving both date and utc unchanged.
		if(date == null){
			return;
		}
		this.date = date;
		this.utc = date.getTime() / 1000;
	}

	public float getBatteryVoltage() {
		return batteryVoltage;
	}

	
	public void setBatteryVoltage(float batteryVoltage) {
		this.batteryVoltage = batteryVoltage;
	}

	public int getRemainCount() {
		return remainCount;
	}

	public void setRemainCount(int remainCount) {
		this.remainCount = remainCount;
	}

	
	
	public int getLength() {
		return steps.size();
	}

	public List getSteps() {
		return steps;
	}

	public void addSteps(int step) {
		steps.add(step);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + sendingPeriod;
		result = prime * result + (int) (utc ^ (utc >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PedometerStepBatching other = (PedometerStepBatching) obj;
		if (sendingPeriod != other.sendingPeriod)
			return false;
		if (utc != other.utc)
			return false;
		return true;
	}

	
	@Override
	public String toString() {
		// deltaUtc is printed under the label timeGap, and the date is left out.
		return "PedometerStepBatching [sendingPeriod=" + sendingPeriod + ", timeGap=" + deltaUtc + ", utc=" + utc
				+ ", batteryVoltage=" + batteryVoltage + ", remainCount=" + remainCount + ", steps=" + steps + "]";
	}

}
