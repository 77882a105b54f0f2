/*
 * Deprecated holder for one sleep record: start and end times, deep sleep, somnolence and wake-up
 * figures, a wake-up time, an average level and a status string. The SLEEP_LEVEL constants name
 * levels 0 to 2 and the SLEEP_STATUS constants name states 0 to 2, but nothing here checks the
 * fields against them.
 */
package com.calrovia.ble.bean;

@Deprecated
public class SleepData {
	public static final int SLEEP_LEVEL_GOOD = 0;
	public static final int SLEEP_LEVEL_NORMAL = 1;
	public static final int SLEEP_LEVEL_BAD = 2;
	public static final int SLEEP_STATUS_DEEPSLEEP = 0;
	public static final int SLEEP_STATUS_SOMONLENCE = 1;
	public static final int SLEEP_STATUS_WAKEUP = 2;

	private long startTime;
	private long endTime;
	private int deepSleep;
	private int somnolence;
	private int wakeUp;
	private int timeWakeUp;
	private int avgLevel;
	/**
	 * Null until setSleepStatus is called.
	 */
	private String SleepStatus;

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getDeepSleep() {
		return deepSleep;
	}

	public void setDeepSleep(int deepSleep) {
		this.deepSleep = deepSleep;
	}

	public int getSomnolence() {
		return somnolence;
	}

	public void setSomnolence(int somnolence) {
		this.somnolence = somnolence;
	}

	public int getWakeUp() {
		return wakeUp;
	}

	public void setWakeUp(int wakeUp) {
		this.wakeUp = wakeUp;
	}

	public int getTimeWakeUp() {
		return timeWakeUp;
	}

	public void setTimeWakeUp(int timeWakeUp) {
		this.timeWakeUp = timeWakeUp;
	}

	public int getAvgLevel() {
		return avgLevel;
	}

	public void setAvgLevel(int avgLevel) {
		this.avgLevel = avgLevel;
	}

	public String getSleepStatus() {
		return SleepStatus;
	}

	public void setSleepStatus(String sleepStatus) {
		SleepStatus = sleepStatus;
	}

	/**
	 * Splits the status string into one char per entry, so each character is read as a separate
	 * status code; it throws NullPointerException if no status has been set.
	 */
	public char[] getSleepStatusArray() {
		return SleepStatus.toCharArray();
	}
}
