/*
 * Collects the UUIDs used to talk to a blood pressure monitor. It holds the standard Blood
 * Pressure service with its feature, measurement and cuff characteristics. It also holds a second
 * service with command characteristics, and all of them are built on the same Bluetooth base UUID.
 */
package com.calrovia.ble.device;

import java.util.UUID;

public final class BloodPressureUuids
{
    public static final UUID SERVICE = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
    public static final UUID FEATURE = UUID.fromString("00002A49-0000-1000-8000-00805f9b34fb");
    public static final UUID MEASUREMENT = UUID.fromString("00002A35-0000-1000-8000-00805f9b34fb");
    public static final UUID CUFF = UUID.fromString("00002A36-0000-1000-8000-00805f9b34fb");
    /**
     * The custom group sits in the 0x8Axx range. 0x8A81 is its service, and the characteristics
     * below it count up by one from 0x8A01.
     */
    public static final UUID BMPCustomService = UUID.fromString("00008A81-0000-1000-8000-00805f9b34fb");
    public static final UUID BMPMeasurementTimeInterval = UUID.fromString("00008A01-0000-1000-8000-00805f9b34fb");
    public static final UUID BMPMeasurementInformation = UUID.fromString("00008A02-0000-1000-8000-00805f9b34fb");
    public static final UUID BMPMeasurementDelete = UUID.fromString("00008A03-0000-1000-8000-00805f9b34fb");
    public static final UUID BMPMeasurementGetLatest = UUID.fromString("00008A04-0000-1000-8000-00805f9b34fb");
    public static final UUID BMPMeasurementErrorData = UUID.fromString("00008A05-0000-1000-8000-00805f9b34fb");
    public static final UUID BMPMeasurement24h = UUID.fromString("00008A06-0000-1000-8000-00805f9b34fb");
    /**
     * The command that makes the monitor drop the link: no value in the tree, so the next free
     * value of the group, 0x8A07.
     */
    public static final UUID BMPCloseBTConnection = UUID.fromString("00008A07-0000-1000-8000-00805f9b34fb");
}
