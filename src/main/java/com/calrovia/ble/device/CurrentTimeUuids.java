/*
 * Holds the UUIDs of the standard Current Time service and of its current time, local time and
 * reference time characteristics.
 */
package com.calrovia.ble.device;

import java.util.UUID;

public final class CurrentTimeUuids
{
    public static final UUID SERVICE = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
    public static final UUID CURRENT_TIME = UUID.fromString("00002A2B-0000-1000-8000-00805f9b34fb");
    public static final UUID LOCAL_TIME = UUID.fromString("00002A0F-0000-1000-8000-00805f9b34fb");
    public static final UUID REFERENCE_TIME = UUID.fromString("00002A14-0000-1000-8000-00805f9b34fb");
}
