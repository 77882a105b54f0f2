/*
 * Passes each non-empty data string from the connection listener to the FirmwareUpgrader's
 * handleLoginPacket; null or empty strings are logged and dropped.
 */
package com.calrovia.ble.upgrade;

import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.protocol.callback.ConnectionListener;

class WeChatMeasureCallback extends ConnectionListener {
    final FirmwareUpgrader upgrader;

    WeChatMeasureCallback(FirmwareUpgrader firmwareUpgrader) {
        this.upgrader = firmwareUpgrader;
    }

    @Override
    public void onWechatData(String mac, String data) {
        if (data == null || data.length() == 0) {
            BleLogger.log(this, "Error,failed to receive wechat protocol measure data...." + data, 1);
            return;
        }
        this.upgrader.handleLoginPacket(data);
    }
}
