package com.calrovia.ble.bean.constant;

/**
 * A command a device button sends to the phone: raise an alarm, take a picture, control the
 * music, or make the phone ring so it can be found.
 */
public enum RemoteControlCmd {
	Unknown,
	EmergencyAlarm,
	TakePictures,
	PlayMusic,
	PauseMusic,
	NextMusic,
	PreviousMusic,
	PhoneLocation
}
