package com.calrovia.ble.core.worker;

import android.bluetooth.BluetoothDevice;

import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.device.DeviceCallback;
import com.calrovia.ble.push.setting.BasePushMessage;

import java.util.Queue;

/**
 * A session on one device as its manager drives it: connect with a step queue, push a message,
 * disconnect. Not the 003 protocol.ProtocolWorker, which is a different class.
 */
public interface ProtocolWorker {

	void setDeviceCallback(DeviceCallback callback);

	void connectDevice(BluetoothDevice device, Queue steps, boolean useCallService, DeviceState state);

	void connectDevice(String macAddress, Queue steps, DeviceState state);

	void disconnect();

	void onPushCommand(BasePushMessage message);
}
