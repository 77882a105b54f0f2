package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PedometerSportsType;
import com.calrovia.ble.bean.constant.ProductUserInfoType;
import com.calrovia.ble.protocol.handler.ProtocolHandler;

import java.util.UUID;

/**
 * What a device event carries to a manager's handler (Message.obj): the device, the data (hex text
 * of a measurement, a device list, a property...) and what kind of packet it came in.
 */
public class HandlerMessage {
	private String macAddress;
	private Object data;
	private LsDeviceInfo lsDevice;
	private ProductUserInfoType userInfoType;
	private PacketProfile packetType;
	private UUID serviceName;
	private UUID characteristicName;
	private PedometerSportsType sportMode;

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public LsDeviceInfo getLsDevice() {
		return lsDevice;
	}

	public void setLsDevice(LsDeviceInfo lsDevice) {
		this.lsDevice = lsDevice;
	}

	public ProductUserInfoType getUserInfoType() {
		return userInfoType;
	}

	public void setUserInfoType(ProductUserInfoType userInfoType) {
		this.userInfoType = userInfoType;
	}

	public PacketProfile getPacketType() {
		return packetType;
	}

	public void setPacketType(PacketProfile packetType) {
		this.packetType = packetType;
	}

	public void setServiceName(UUID serviceName) {
		this.serviceName = serviceName;
	}

	public UUID getCharacteristicName() {
		return characteristicName;
	}

	public void setCharacteristicName(UUID characteristicName) {
		this.characteristicName = characteristicName;
	}

	/** The sport mode a running-status payload was recorded in; it picks the layout MessageParser reads. */
	public PedometerSportsType getSportMode() {
		return sportMode;
	}

	public void setSportMode(PedometerSportsType sportMode) {
		this.sportMode = sportMode;
	}

	/* Appended for the managers' handlers (callback2.DeviceManager, device.session.DeviceMessageHandler). */

	private DeviceConnectState connectState;
	private ProtocolHandler protocolHandler;
	private String srcData;

	public DeviceConnectState getConnectState() {
		return connectState;
	}

	public void setConnectState(DeviceConnectState connectState) {
		this.connectState = connectState;
	}

	/** The session that reported the event. */
	public ProtocolHandler getProtocolHandler() {
		return protocolHandler;
	}

	public void setProtocolHandler(ProtocolHandler protocolHandler) {
		this.protocolHandler = protocolHandler;
	}

	public UUID getServiceName() {
		return serviceName;
	}

	/** The bytes the data was parsed from, as hex; null when the sender kept none. */
	public String getSrcData() {
		return srcData;
	}

	public void setSrcData(String srcData) {
		this.srcData = srcData;
	}
}
