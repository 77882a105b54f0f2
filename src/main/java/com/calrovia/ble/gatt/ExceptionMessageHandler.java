package com.calrovia.ble.gatt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calrovia.ble.OnConnectExceptionListener;
import com.calrovia.ble.bean.ExcepetionRecord;

import java.util.Map;

/**
 * GattExceptionHandler's work on its own thread: arg1 1 hands an ExcepetionRecord to the app's
 * listener, arg1 2 a GATT status change (a Map) to the device's monitor.
 */
class ExceptionMessageHandler extends Handler {

	private final GattExceptionHandler exceptionHandler;

	ExceptionMessageHandler(GattExceptionHandler exceptionHandler, Looper looper) {
		super(looper);
		this.exceptionHandler = exceptionHandler;
	}

	@Override
	public void handleMessage(Message msg) {
		if (1 == msg.arg1) {
			OnConnectExceptionListener listener = exceptionHandler.listener;
			if (listener != null) {
				listener.onConnectException((ExcepetionRecord) msg.obj);
			}
		} else if (2 == msg.arg1) {
			exceptionHandler.handleGattStatusMessage((Map) msg.obj);
		}
	}
}
