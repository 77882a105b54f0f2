package com.calrovia.ble.bean;

/**
 * A property a device reports about itself (its user info, say), handed to the caller through
 * BleEventCallback.onDevicePropertyReceived with the packet profile it came in.
 */
public abstract class BaseDeviceProperty {
}
