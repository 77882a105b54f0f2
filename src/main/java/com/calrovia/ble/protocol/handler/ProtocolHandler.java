package com.calrovia.ble.protocol.handler;

import com.calrovia.ble.bean.LsDeviceInfo;

/**
 * A device session as the SDK's listeners and monitors see it: the session hands itself over
 * under this type with its connection events.
 */
public interface ProtocolHandler {

	/** The device the session works with. */
	LsDeviceInfo getDeviceInfo();

	/** Whether the session still works: false once it has released its resources. */
	boolean isActive();
}
