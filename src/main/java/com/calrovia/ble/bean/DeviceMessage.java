package com.calrovia.ble.bean;

/**
 * A message the SDK writes to a device: a command code and the bytes that carry it.
 */
public abstract class DeviceMessage {

	protected int cmd;

	public abstract int getCmd();

	public abstract byte[] getData();
}
