package com.calrovia.ble.device.callback;

import com.calrovia.ble.broadcast.ParseResultListener;
import com.calrovia.ble.connection.session.WeightScaleWorker;
import com.calrovia.ble.core.log.BleLogger;

/**
 * DEVICE'S MEASUREMENT CALLBACK
 * 
 *
 */
public class WechatMeasureCallback extends ParseResultListener {
	final WeightScaleWorker session;

	public WechatMeasureCallback(WeightScaleWorker session) {
		this.session = session;
	}

	@Override
	public void onStringResult(String mac, String data) {
		// Null or empty data is logged and dropped, so parseWechatResponse never receives an empty
		// string.
		if (data == null || data.length() == 0) {
			BleLogger.log(this, "Error,failed to receive wechat protocol measure data...." + data, 1);
		} else {
		
			session.parseWechatResponse(data);
		}
	}
}
