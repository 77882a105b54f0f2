/*
 * Forwards each non-empty WeChat-protocol packet to DeviceUpgrader.handleLoginPacket; null or
 * empty packets are only logged.
 */
package com.calrovia.ble.dfu;

import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.protocol.callback.ConnectionListener;

class WechatDataCallback extends ConnectionListener
{
	final DeviceUpgrader owner;
	WechatDataCallback(DeviceUpgrader owner)
	{
		this.owner=owner;
	}

	@Override
	public void onWechatData(String deviceAddress,String packet)
	{
		if(packet!=null&&packet.length()!=0)
		{
			owner.handleLoginPacket(packet);
		}
		else
		{
			BleLogger.log(this,"Error,failed to receive wechat protocol measure data...."+packet,1);
		}
	}
}
