package com.calrovia.ble.bean;

/**
 * A device the SDK knows: what a scan, a pairing or a connection learned of it.
 */
public class LsDeviceInfo {
}
