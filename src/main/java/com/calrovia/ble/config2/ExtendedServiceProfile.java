package com.calrovia.ble.config2;

import com.calrovia.ble.device.BatteryUuids;

import java.util.UUID;

/**
 * The standard service that extends a device's measurements: the Battery service 0x180F, whose
 * level a session attaches to the measurements.
 */
public class ExtendedServiceProfile {
	public final static UUID SERVICE = BatteryUuids.SERVICE;
}
