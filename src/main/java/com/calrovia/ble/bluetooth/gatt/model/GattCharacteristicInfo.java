/*
 * A plain holder of one characteristic's details, filled in through setters that do no checks.
 * Only the service UUID, characteristic UUID and properties have getters, so the service type,
 * permissions and descriptor fields are read back only through toString.
 */
package com.calrovia.ble.bluetooth.gatt.model;

import java.util.UUID;

/**
 * One characteristic found at service discovery: its service, its properties and permissions,
 * and the configuration descriptor it has, if any.
 */
public class GattCharacteristicInfo {

	private UUID serviceUuid;
	/**
	 * Kept only for toString, since no getter reads it.
	 */
	private int serviceType;
	private UUID characteristicUuid;
	private int properties;
	private int permissions;
	/**
	 * Stays null until setDescriptorUuid is called.
	 */
	private UUID descriptorUuid;
	private int descriptorPermissions;

	public UUID getServiceUuid() {
		return serviceUuid;
	}

	public void setServiceUuid(UUID serviceUuid) {
		this.serviceUuid = serviceUuid;
	}

	public void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}

	public UUID getCharacteristicUuid() {
		return characteristicUuid;
	}

	public void setCharacteristicUuid(UUID characteristicUuid) {
		this.characteristicUuid = characteristicUuid;
	}

	public int getProperties() {
		return properties;
	}

	public void setProperties(int properties) {
		this.properties = properties;
	}

	public void setPermissions(int permissions) {
		this.permissions = permissions;
	}

	public void setDescriptorUuid(UUID descriptorUuid) {
		this.descriptorUuid = descriptorUuid;
	}

	public void setDescriptorPermissions(int descriptorPermissions) {
		this.descriptorPermissions = descriptorPermissions;
	}

	@Override
	public String toString() {
		// Lists all seven fields in declaration order, so an unset UUID prints as null and an
		// unset int as 0.
		return "GattCharacteristicInfo [serviceUuid=" + serviceUuid + ", serviceType=" + serviceType
				+ ", characteristicUuid=" + characteristicUuid + ", properties=" + properties + ", permissions="
				+ permissions + ", descriptorUuid=" + descriptorUuid + ", descriptorPermissions="
				+ descriptorPermissions + "]";
	}
}
