package com.calrovia.ble.device.push.setting;

/**
 * Whether a pedometer warns when the phone goes out of range.
 */
public class AntiLostSetting {
	private boolean enable;

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	@Override
	public String toString() {
		return "AntiLostSetting [enable=" + enable + "]";
	}
}
