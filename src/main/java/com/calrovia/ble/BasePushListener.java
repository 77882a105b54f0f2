package com.calrovia.ble;

/**
 * Base of the listeners a manager gives with a push to a device (an incoming call, a message):
 * told for each device whether the push was taken, as a setting's OnSettingListener is.
 */
public abstract class BasePushListener implements OnSettingListener {
}
