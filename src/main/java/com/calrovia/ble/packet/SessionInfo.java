package com.calrovia.ble.packet;

/**
 * The phone's side of a WeChat-protocol session, as its pushes carry it. The base request has no
 * fields, so every push carries the empty one.
 */
public final class SessionInfo {

	public static BaseRequest getBaseRequest() {
		return BaseRequest.getDefaultInstance();
	}
}
