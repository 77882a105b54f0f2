/*
 * Models one BLE error log entry for the reporting service: user id, time of occurrence, source,
 * error type, repeat count, cause and remark. Each value is set and read independently through
 * accessors, and toString joins all seven into one line for logging.
 */
package com.calrovia.ble.log.report.bean;

/**
 * ble错误日志记录类,用于日志上报服务
 */
public class ErrorRecord {
	/**
	 * 登录app的用户id
	 */
	private long userId;
	
	/**
	 * 错误发生的时间
	 */
	private long startTime;
	
	/**
	 * 发生此类错误日志的来源
	 */
	private int errorSources;
	
	/**
	 * 报错的类型
	 */
	private String errorType;
	
	/**
	 * 同类错误发生的次数
	 */
	private int errorCount;
	
	/**
	 * 导致错误发生的原因
	 */
	private String errorCause;
	
	/**
	 * 备注
	 */
	private String remark;

	

	
	
	public String getErrorCause() {
		return errorCause;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public int getErrorSources() {
		return errorSources;
	}

	public String getErrorType() {
		return errorType;
	}

	public String getRemark() {
		return remark;
	}

	/**
	 * The time is a long whose unit is whatever the caller stored; it is 0 until setStartTime is
	 * called.
	 */
	public long getStartTime() {
		return startTime;
	}

	public long getUserId() {
		return userId;
	}

	public void setErrorCause(String errorCause) {
		this.errorCause = errorCause;
	}

	/**
	 * A plain int with no increment method, so counting repeats of the same error is up to the
	 * caller; it defaults to 0.
	 */
	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	public void setErrorSources(int errorSources) {
		this.errorSources = errorSources;
	}

	/**
	 * The type is a String rather than a BleErrorType, so a caller holding an enum value converts
	 * it first, for example with name() or getErrorCode().
	 */
	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	@Override
	public String toString() {
		// Numeric fields print as 0 when unset and String fields print as null.
		return "ErrorRecord [userId=" + userId + ", startTime=" + startTime + ", errorSources=" + errorSources
				+ ", errorType=" + errorType + ", errorCount=" + errorCount + ", errorCause=" + errorCause + ", remark="
				+ remark + "]";
	}

	
	
}
