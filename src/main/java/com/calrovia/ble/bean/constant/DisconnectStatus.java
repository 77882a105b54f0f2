package com.calrovia.ble.bean.constant;

/**
 * Why a link is taken down: asked for by the app (REQUEST), given up by the session (CANCEL), or
 * closed after the device went away (CLOSE).
 */
public enum DisconnectStatus {
	UNKNOWN,
	REQUEST,
	CANCEL,
	CLOSE
}
