/*
 * Receives the result of pushing an incoming-call message to a device and only logs success or
 * failure through the manager; the MAC and the error code are ignored.
 */
package com.calrovia.ble.callback2;

import com.calrovia.ble.BasePushListener;

class IncomingCallPushListener extends BasePushListener {

    final DeviceManager manager;

    IncomingCallPushListener(DeviceManager deviceManager) {
        this.manager = deviceManager;
    }

    @Override
    public void onSuccess(String deviceMac) {
        manager.logInfo("send incoming call message success");
    }

    @Override
    public void onFailure(int code) {
        manager.logInfo("send incoming call message failure");
    }

}
