package com.calrovia.ble.bean;

/**
 * 设备扩展
 */
class BaseDeviceData
{
	/**
	 * Protected so same-package subclasses, such as BloodGlucoseData, read these directly; the
	 * class itself is package-private.
	 */
	protected String deviceId;
	/**
	 * 广播ID
	 */
	protected String broadcastId;
	/**
	 * <p>Description:获取设备ID</p>
	 * @return Returns the deviceId.
	 */
	public String getDeviceId()
	{
		return deviceId;
	}
	/**
	 * <p>Description:设置设备ID</p>
	 * @param deviceId The deviceId to set.
	 */
	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}
	/**
	 * 获取设备广播ID
	 */
	public String getBroadcastId()
	{
		return broadcastId;
	}
	/**
	 * 设置设备广播ID
	 */
	public void setBroadcastId(String broadcastId)
	{
		this.broadcastId = broadcastId;
	}
	
}
