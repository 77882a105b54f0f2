package com.calrovia.ble.bean;

/**
 * A device the SDK knows: what a scan, a pairing or a connection learned of it.
 * deviceType is the two-digit kind ("01" weight scale, "02" fat scale, "04" pedometer, ...),
 * protocolType the name of its ProtocolType, registerStatus 0 while it is not registered.
 */
public class LsDeviceInfo {
	private String macAddress;
	private String deviceId;
	private String deviceSn;
	private String broadcastID;
	private String deviceType;
	private String protocolType;
	private int registerStatus;

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceSn() {
		return deviceSn;
	}

	public void setDeviceSn(String deviceSn) {
		this.deviceSn = deviceSn;
	}

	public String getBroadcastID() {
		return broadcastID;
	}

	public void setBroadcastID(String broadcastID) {
		this.broadcastID = broadcastID;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getProtocolType() {
		return protocolType;
	}

	public void setProtocolType(String protocolType) {
		this.protocolType = protocolType;
	}

	public int getRegisterStatus() {
		return registerStatus;
	}

	public void setRegisterStatus(int registerStatus) {
		this.registerStatus = registerStatus;
	}

	// Read from the device information service (0x180A) once connected.
	private String manufactureName;
	private String modelNumber;
	private String hardwareVersion;
	private String firmwareVersion;
	private String softwareVersion;
	private int maxUserQuantity;

	public void setManufactureName(String manufactureName) {
		this.manufactureName = manufactureName;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public void setMaxUserQuantity(int maxUserQuantity) {
		this.maxUserQuantity = maxUserQuantity;
	}

	/** The device's pairing password, as hex text (4 bytes), null until the device is paired. */
	private String password;
	private boolean supportedBinding;
	private boolean delayDisconnect;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** Whether the phone bonds with the device when it connects. */
	public boolean isSupportedBinding() {
		return supportedBinding;
	}

	public void setSupportedBinding(boolean supportedBinding) {
		this.supportedBinding = supportedBinding;
	}

	/** Whether the disconnect command waits until the device has uploaded its records (an A3 blood-pressure monitor). */
	public boolean isDelayDisconnect() {
		return delayDisconnect;
	}

	public void setDelayDisconnect(boolean delayDisconnect) {
		this.delayDisconnect = delayDisconnect;
	}

	/**
	 * The user number a pairing bound the phone's user to; the unit the app wants the device to
	 * show (a DeviceUnit name); the user's settings written to an A6 scale.
	 */
	private int deviceUserNumber;
	private String deviceUnit;
	private WeightUserInfo userInfo;

	public int getMaxUserQuantity() {
		return maxUserQuantity;
	}

	public void setDeviceUserNumber(int deviceUserNumber) {
		this.deviceUserNumber = deviceUserNumber;
	}

	public String getDeviceUnit() {
		return deviceUnit;
	}

	public void setDeviceUnit(String deviceUnit) {
		this.deviceUnit = deviceUnit;
	}

	public WeightUserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(WeightUserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public String getModelNumber() {
		return modelNumber;
	}
}
