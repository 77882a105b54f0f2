package com.calrovia.ble.gatt.callback;

import com.calrovia.ble.gatt.info.GattMessage;

/**
 * 事件监听
 */
public interface  EventListener {
	
	/**
	 * 事件回调结果
	 */
	void onEventResult(GattMessage message,boolean processed);
	
	/**
	 * 事件回调超时
	 */
	void onEventTimeout(GattMessage message);

}
