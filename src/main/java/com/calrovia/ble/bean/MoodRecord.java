package com.calrovia.ble.bean;

/**
 *
 *  The mood value and time of the moodbeam device
 *
 */
public class MoodRecord {
	/**
	 * Short for UTC(Universal Time Coordinated), Long
	 */
	private long utc;
	/**
	 * mood value, Integer
	 */
	private int value;

	/**
	 * Fields stay at zero until the setters fill them in.
	 */
	public MoodRecord() {

	}

	/**
	 * utc and value are stored exactly as given, with no range check.
	 */
	public MoodRecord(long utc, int value) {
		super();
		this.utc = utc;
		this.value = value;
	}
	
	public long getUtc() {
		return utc;
	}

	public int getValue() {
		return value;
	}

	public void setUtc(long utc) {
		this.utc = utc;
	}

	public void setValue(int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "MoodRecord [utc=" + utc + ", value=" + value + "]";
	}

}
