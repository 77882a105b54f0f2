package com.calrovia.ble.bean;

/**
 * A notification of a phone app, to be shown on a device.
 */
public class AppMessage {
}
