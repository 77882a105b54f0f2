/*
 * Relays each result value to the session callback together with the session's device info; the
 * key is not passed on, and nothing happens without a callback.
 */
package com.calrovia.ble.device.session;

import com.calrovia.ble.protocol.listener.ConnectionListener;

/**
 * Forwards results to the session's callback.
 **/
class DataForwarder extends ConnectionListener {
    final DeviceSession session;

    DataForwarder(DeviceSession session) {
        this.session = session;
    }

    @Override
    public void onResult(String key, Object value) {
        if (session.getCallback() != null) {
            session.getCallback().onResult(session.deviceInfo, value);
        }
    }

}
