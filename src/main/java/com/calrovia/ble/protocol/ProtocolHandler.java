/*
 * Android Handler bound to the looper passed in, so its messages are dispatched on that looper's
 * thread; keeps the worker it was created for.
 */
package com.calrovia.ble.protocol;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ProtocolHandler extends Handler {
	final ProtocolWorker owner;

	public ProtocolHandler(ProtocolWorker worker, Looper looper) {
		super(looper);
		this.owner= worker;
	}

	public void handleMessage(Message msg) {
	}
}
