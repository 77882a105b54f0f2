package com.calrovia.ble.bean;

/**
 * What an A6 scale offers, read from its feature characteristic (A641): whether it can be bound
 * to a user and unbound again.
 */
public class DeviceFeature {

	private final boolean bind;
	private final boolean unbind;

	public DeviceFeature(boolean bind, boolean unbind) {
		this.bind = bind;
		this.unbind = unbind;
	}

	public boolean isBind() {
		return bind;
	}

	public boolean isUnbind() {
		return unbind;
	}

	@Override
	public String toString() {
		return "DeviceFeature [bind=" + bind + ", unbind=" + unbind + "]";
	}
}
