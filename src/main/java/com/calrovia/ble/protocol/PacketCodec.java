package com.calrovia.ble.protocol;

import android.content.Context;

import com.calrovia.ble.telephony.TelephonyUtils;

/**
 * Answers a pedometer's call-service (ANCS) requests that the phone acts on.
 */
public class PacketCodec {

	/**
	 * The device asks to hang up the ringing call (command 0xA0, the third byte): the phone ends
	 * it, and the answer is [the request's first byte, 2, A0, 1 ended / 0 not].
	 */
	public static byte[] buildResponse(byte[] request, Context context) {
		boolean ended = TelephonyUtils.endCall(context);
		return new byte[] {request[0], 0x02, (byte) 0xA0, (byte) (ended ? 1 : 0)};
	}
}
