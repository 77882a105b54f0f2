package com.calrovia.ble.bean;

/**
 * One measurement that a device reported.
 */
public class MeasureData {
}
