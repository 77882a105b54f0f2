package com.calrovia.ble.bean;

/**
 * A device found by a scan.
 */
public class BleScanResults {

	private String address;

	/** The device's address, upper case with colons. */
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
