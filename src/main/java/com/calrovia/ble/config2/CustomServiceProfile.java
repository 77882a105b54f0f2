package com.calrovia.ble.config2;

import com.calrovia.ble.device.BloodPressureUuids;

import java.util.UUID;

/**
 * The vendor's custom service a device may serve beside its measurement service: the blood
 * pressure monitor's 0x8A81 (interval, delete, latest, error data).
 */
public class CustomServiceProfile {
	public final static UUID SERVICE = BloodPressureUuids.BMPCustomService;
}
