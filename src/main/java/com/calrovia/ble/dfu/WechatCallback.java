/*
 * Forwards text from the upgrader's BleConnection to DeviceUpgrader2.handleLoginPacket. Null or
 * empty data is only logged, so handleLoginPacket never receives a null or empty string from here.
 */
package com.calrovia.ble.dfu;

import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.protocol.callback.ConnectionListener;

class WechatCallback extends ConnectionListener {
    final DeviceUpgrader2 upgrader;

    WechatCallback(DeviceUpgrader2 deviceUpgrader) {
        upgrader = deviceUpgrader;
    }

    @Override
    public void onWechatData(String mac, String measureData) {
        if(null != measureData && measureData.length() != 0) {
            upgrader.handleLoginPacket(measureData);
        } else {
            String errorTip = "Error,failed to receive wechat protocol measure data...." + measureData;
            BleLogger.log(this,errorTip, 1);
        }
    }

}
