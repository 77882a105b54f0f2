/*
 * Holds the UUIDs of the standard Bluetooth Battery service and its battery level characteristic.
 */
package com.calrovia.ble.device;

import java.util.UUID;

public final class BatteryUuids
{
    public static final UUID SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
}
