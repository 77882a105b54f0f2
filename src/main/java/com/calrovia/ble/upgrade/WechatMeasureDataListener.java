/*
 * Forwards WeChat protocol strings to DeviceUpgradeProcess.handleLoginPacket, and logs and drops
 * null or empty strings.
 */
package com.calrovia.ble.upgrade;

import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.protocol.callback.ConnectionListener;

class WechatMeasureDataListener extends ConnectionListener {

	final DeviceUpgradeProcess upgrader;

	WechatMeasureDataListener(DeviceUpgradeProcess upgrader) {
		this.upgrader = upgrader;
	}

	@Override
	public void onWechatData(String macAddress, String protocolString) {
		if (protocolString == null || protocolString.length() == 0) {
			String logMessage = "Error,failed to receive wechat protocol measure data...." + protocolString;
			BleLogger.log(this, logMessage, 1);
			return;
		}
		upgrader.handleLoginPacket(protocolString);
	}
}
