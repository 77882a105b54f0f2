package com.calrovia.ble.device.callback;

import com.calrovia.ble.core.log.LogUtil;
import com.calrovia.ble.device.data.WorkerCallback;

/**
 * DEVICE'S MEASUREMENT CALLBACK
 * 
 *
 */
class WechatMeasureCallback extends WorkerCallback {
	final WechatDeviceSession session;

	WechatMeasureCallback(WechatDeviceSession session) {
		this.session = session;
	}

	@Override
	public void onMeasureDataReceived(String mac, String data) {
		// Null or empty data is logged and dropped, so handleMeasureData never receives an empty
		// string.
		if (data == null || data.length() == 0) {
			LogUtil.printMessage(this, "Error,failed to receive wechat protocol measure data...." + data, 1);
		} else {
		
			session.handleMeasureData(data);
		}
	}
}
