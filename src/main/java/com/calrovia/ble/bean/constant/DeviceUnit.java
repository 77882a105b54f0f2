package com.calrovia.ble.bean.constant;

/**
 * The pressure unit a blood-pressure device shows, with the value its unit command carries: 0 for
 * mmHg, 1 for kPa (as bit 0 of the Blood Pressure Measurement flags).
 */
public enum DeviceUnit {
	MMHG(0),
	KPA(1);

	private final int unitValue;

	DeviceUnit(int unitValue) {
		this.unitValue = unitValue;
	}

	public int getUnitValue() {
		return unitValue;
	}
}
