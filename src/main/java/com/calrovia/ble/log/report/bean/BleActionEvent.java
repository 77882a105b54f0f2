/*
 * Holds one BLE action event for upload to the server log: an ActionEvent type plus start time,
 * count, status, remark, source data and data type, each set and read independently through plain
 * accessors with no validation or required call order.
 */
package com.calrovia.ble.log.report.bean;

import com.calrovia.ble.report.ActionEvent;

/**
 * ble 操作事件类，用于之上传服务器日志记录
 */
public class BleActionEvent {
	private ActionEvent eventType;
	/**
	 * The start time is kept as a string, so its format is whatever the caller supplies; nothing
	 * here parses it.
	 */
	private String startTime;
	/**
	 * Starts at 0 and only changes through setCount; no method here increments it.
	 */
	private int count;
	private String status;
	private String remark;
	private String sourceData;
	private String dataType;
	
	public int getCount() {
		return count;
	}
	public String getDataType() {
		return dataType;
	}
	public ActionEvent getEventType() {
		return eventType;
	}
	public String getRemark() {
		return remark;
	}
	public String getSourceData() {
		return sourceData;
	}
	public String getStartTime() {
		return startTime;
	}
	public String getStatus() {
		return status;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public void setEventType(ActionEvent eventType) {
		this.eventType = eventType;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public void setSourceData(String sourceData) {
		this.sourceData = sourceData;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	@Override
	public String toString() {
		// The printed label is ActionEvent, not the class name, so these log lines start with
		// ActionEvent [.
		return "ActionEvent [eventType=" + eventType + ", startTime=" + startTime + ", count=" + count + ", status="
				+ status + ", remark=" + remark + ", sourceData=" + sourceData + ", dataType=" + dataType + "]";
	}
	
	
}
