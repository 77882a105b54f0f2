/*
 * Holds one error report entry; only startTime and errorCount have setters here, so toString
 * prints the other fields at their defaults of 0 or null.
 */
package com.calrovia.ble.report;

public class ErrorRecord {
	private long userId;
	private long startTime;
	private String errorType;
	private int errorSources;
	private int errorCount;
	private String errorCause;
	private String remark;


	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}


	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}


	@Override
	public String toString() {
		return "ErrorRecord [userId=" + userId + ", startTime=" + startTime
				+ ", errorSources=" + errorSources + ", errorType=" + errorType
				+ ", errorCount=" + errorCount + ", errorCause=" + errorCause
				+ ", remark=" + remark + "]";
	}
	

}
