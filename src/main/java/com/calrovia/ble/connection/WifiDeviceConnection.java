/*
 * Drives a BLE connection that writes a WiFi SSID and password to a device in packets and then
 * reports the configuration result. connectDevice checks the state and the address, then hands a
 * message queue and the ConfigConnectionListener to the base class. Flow steps come back through
 * handleCommand, which reads device info, enables characteristics or starts the SSID and password
 * writes, and writeWifiPacket sends the remaining packets one per call from callbackTask's pending
 * list. Failures go through handleDisconnect, and reconnect posts reconnectTask while fewer than
 * five retries have run; onReconnect rebuilds the queue from the stored credentials.
 */
package com.calrovia.ble.connection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Message;

import com.calrovia.ble.device.DeviceCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.push.setting.BasePushMessage;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceConfigState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.protocol.packet.BleCommand;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.state.BleStateManager;
import com.calrovia.ble.gatt.AbstractGattConnection;
import com.calrovia.ble.gatt.GattEventListener;

import java.util.ArrayList;
import java.util.Queue;
import java.util.UUID;

@SuppressLint({"DefaultLocale", "InlinedApi"})
public class WifiDeviceConnection extends AbstractGattConnection {

    // Kept so onReconnect can rebuild the write queue, so setWifiSsid must be called before a
    // retry happens.
    private String wifiSsid;

    private String wifiPassword;

    ProtocolType protocolType;

    // Passed to every write made by writeWifiData, together with
    // BleGattUuids.WRITE_WIFI_SSID_PASSWORD; nothing in this class assigns it.
    UUID writeUuid;

    // Counts retries. onReconnect increments it and handleDisconnect resets it to 0, and
    // connectDevice treats 0 as a fresh attempt.
    private int reconnectCount;

    // The last result passed to onConfigResult, used there to drop a repeated CONFIG_FAILURE.
    private DeviceConfigState configState;

    private GattEventListener gattListener = new ConfigConnectionListener(this);

    // callbackTask starts null, so the WRITE_WIFI steps and writeWifiPacket need it assigned
    // before they run.
    public WifiDeviceConnection(String address, LsDeviceInfo deviceInfo, Context context) {
        super(address);
        super.initialize(address, deviceInfo, context);
        this.reconnectCount = 0;
        this.messageQueue = null;
        this.callbackTask = null;
    }

    // Removes both the timeout task and the retry task so neither fires after a disconnect; the
    // null check covers a handler that was never created.
    void cancelPendingCallbacks() {
        if (handler != null) {
            handler.removeCallbacks(connectTimeoutTask2);
            handler.removeCallbacks(reconnectTask);
        }
    }

    @Override
    protected void onWorkerStop() {
    }

    // With reconnectCount 0 to 4, reconnectTask is posted after 1000 ms. At 5 it gives up: it
    // cancels, sets the state to FREE and reports DISCONNECTED.
    final void reconnect() {
        if (reconnectCount < 5) {
            printLogMessage(getPrintLogInfo("reconnect device with count=" + reconnectCount, 1));
            handler.postDelayed(reconnectTask, 1000);
        } else {
            printLogMessage(getPrintLogInfo("failed to reconnect device with count=" + reconnectCount, 1));
            // handleDisconnect also resets reconnectCount to 0, so a later connectDevice call
            // starts as a fresh attempt.
            this.handleDisconnect(DisconnectStatus.CANCEL);
            this.state = DeviceState.FREE;
            if (getProtocolConfig() != null)
                getProtocolConfig().onConnectStateChanged(getFormattedAddress(), DeviceConnectState.DISCONNECTED, this);
        }
    }

    // Sends the queued packets one per call. When the SSID packets run out, the next flow state is
    // dispatched. When the password packets run out, the next state is only recorded in
    // measureHandler and is not dispatched.
    final void writeWifiPacket() {
        if (measureHandler == ConnectStep.WRITE_WIFI_SSID) {
            if (callbackTask.getPendingPackets() != null && callbackTask.getPendingPackets().size() > 0) {
                // Removing index 0 sends the packets in queue order, one per call.
                byte[] data = (byte[]) (callbackTask.getPendingPackets().remove(0));
                writeWifiData(data);
            } else {
                this.handleCommand(nextFlowState());
            }
        } else if (measureHandler == ConnectStep.WRITE_WIFI_PASSWORD) {
            if (callbackTask.getPendingPackets() != null && callbackTask.getPendingPackets().size() > 0) {
                byte[] data = (byte[]) (callbackTask.getPendingPackets().remove(0));
                writeWifiData(data);
            } else {
                measureHandler = nextFlowState();
            }
        }
    }

    // Removed together with reconnectTask in cancelPendingCallbacks.
    Runnable connectTimeoutTask2 = new ConfigRequestTask(this);

    @Override
    protected void onConnectTimeout() {
    }

    @Override
    public DeviceUpgradeStatus getUpgradeStatus() {
        return null;
    }

    @Override
    public void onPushCommand(BasePushMessage listener) {
    }

    @Override
    public void setDeviceCallback(DeviceCallback callback) {
        this.deviceType = callback;
    }

    // True only when descriptorQueue still holds characteristics to read; a null or empty queue
    // gives false.
    private boolean hasPendingDeviceInfo() {
        if (descriptorQueue != null && descriptorQueue.size() > 0) {
            BleLogger.log(this, "has device info characteristic to read...", 1);
            return true;
        }
        return false;
    }

    // A CONFIG_FAILURE that follows an earlier CONFIG_FAILURE is ignored, so a failure is reported
    // once per attempt. Success is always forwarded. The listener receives the field deviceInfo,
    // not the parameter.
    void onConfigResult(LsDeviceInfo deviceInfo, DeviceConfigState configState, int errorCode) {
        if (this.configState == configState
                && DeviceConfigState.CONFIG_FAILURE == configState) {
            return;
        }
        this.configState = configState;
        String message = "call back config results >> failure";
        boolean result = false;
        if (DeviceConfigState.CONFIG_SUCCESS == configState) {
            message = "call back config results >> success";
            result = true;
        }
        printLogMessage(getGeneralLogInfo(deviceId, message, LogEventType.Pair_Results, null, result));
        if (getProtocolConfig() != null)
            getProtocolConfig().onConfigResult(this.deviceInfo, configState, errorCode);
        // Returning to FREE lets connectDevice accept a new request. It also stops a following
        // handleDisconnect from reporting a second failure, because that check needs
        // CONFIG_WIFI_PASSWORD.
        state = DeviceState.FREE;
    }

    // Dispatches one flow step. Steps that have nothing to do either advance through nextFlowState
    // or cancel the connection.
    void handleCommand(ConnectStep commandType) {
        switch (commandType) {
            case READ_DEVICE_INFO:
                // With nothing to read, this recurses straight into the next flow step.
                if (this.hasPendingDeviceInfo()) {
                    super.startReadCharacteristics(descriptorQueue, null);
                } else
                    this.handleCommand(nextFlowState());
                break;
            case SET_INDICATE_FOR_CHARACTERISTICS:
                this.connected = false;
                super.enableCharacteristics(taskQueue, null);
                break;
            case WAITING_FOR_DISCONNECT:
                BleLogger.log(this, "failed to config device's wifi password...", 1);
                // error code 23 is reported while bluetooth is off, 24 otherwise
                int errorCode = 24;
                if (!BleStateManager.getInstance().isBluetoothEnabled()) {
                    errorCode = 23;
                }
                // onConfigResult runs before handleDisconnect so the result carries the specific
                // error code (23 or 24). The state is already FREE when handleDisconnect runs, so
                // no second failure with code 24 is sent.
                onConfigResult(deviceInfo, DeviceConfigState.CONFIG_FAILURE, errorCode);
                this.handleDisconnect(DisconnectStatus.CANCEL);
                break;
            case WRITE_WIFI_SSID:
                // An empty or null packet list at the start of a write step counts as a failure
                // and cancels the connection. writeWifiPacket advances the flow in the same
                // situation.
                ArrayList packets = callbackTask.getPendingPackets();
                if (packets != null && packets.size() > 0) {
                    byte[] data = (byte[]) callbackTask.getPendingPackets().remove(0);
                    writeWifiData(data);
                } else {
                    printLogMessage(getGeneralLogInfo(deviceId, "failed to write wifi ssid,is null...", LogEventType.Warning_Message, null, true));
                    this.handleDisconnect(DisconnectStatus.CANCEL);
                }
                break;
            case WRITE_WIFI_PASSWORD:
                packets = callbackTask.getPendingPackets();
                if (packets != null && packets.size() > 0) {
                    byte[] data = (byte[]) callbackTask.getPendingPackets().remove(0);
                    writeWifiData(data);
                } else {
                    printLogMessage(getGeneralLogInfo(deviceId, "failed to write wifi password,is null...", LogEventType.Warning_Message, null, true));
                    this.handleDisconnect(DisconnectStatus.CANCEL);
                }
                break;
            // Any step not handled above cancels the connection.
            default:
                this.handleDisconnect(DisconnectStatus.CANCEL);
                break;
        }
    }

    @SuppressLint("InlinedApi")
    private void writeWifiData(byte[] data) {
        sendResponseBytes(data, writeUuid, BleGattUuids.WRITE_WIFI_SSID_PASSWORD, 2, PacketProfile.UNKNOWN, CharacteristicWriteType.UNKNOWN);
        if (!isWriting() && resultQueue != null && resultQueue.size() > 0) {
            operation = (BleCommand) resultQueue.remove();
            writeResponsePacket(operation);
        }
    }

    // Every state is recorded, but only the three final states (success, failure, disconnected)
    // are forwarded to the protocol config.
    void notifyConnectState(DeviceConnectState connectState) {
        setConnectState(connectState);
        if (DeviceConnectState.CONNECTED_SUCCESS == connectState
                || DeviceConnectState.DISCONNECTED == connectState
                || DeviceConnectState.CONNECTED_FAILED == connectState) {
            System.err.println("callback device connect state >>" + connectState);
            if (getProtocolConfig() != null)
                getProtocolConfig().onConnectStateChanged(getFormattedAddress(), connectState, this);
        }
    }
    @SuppressLint("NewApi")
    void handleDisconnect(DisconnectStatus disconnectStatus) {
        if (DeviceState.CONFIG_WIFI_PASSWORD == state) {
            printLogMessage(getPrintLogInfo("failed to config device,status error >>" + getFlowName(), 1));
            onConfigResult(deviceInfo, DeviceConfigState.CONFIG_FAILURE, 24);
        }
        super.cancelCallbacks();
        this.cancelPendingCallbacks();
        this.reconnectCount = 0;
        // REQUEST comes from disconnect(), which has already called requestDisconnect, so the GATT
        // teardown is skipped.
        if (DisconnectStatus.REQUEST != disconnectStatus)
            this.disconnectGatt(disconnectStatus);
    }

    @Override
    protected void handleWorkerMessage(Message msg) {

    }

    @Override
    public String getDeviceMac() {
        return deviceId;
    }

    @Override
    public void connectDevice(BluetoothDevice device, Queue messageQueue, boolean required, DeviceState state) {

    }

    // Requests are rejected unless the connection is FREE, the address passes
    // BluetoothAdapter.checkBluetoothAddress and a queue is given; each rejection is only logged.
    @Override
    public void connectDevice(String macAddress, Queue messageQueue, DeviceState state) {
        if (DeviceState.FREE != this.state) {
            String message = "failed to send connect device request,status error=" + this.state;
            printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), message, LogEventType.Warning_Message, null, false));
            return;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(macAddress) || messageQueue == null) {
            String errorMsg = "failed to send connect device request with address=" + macAddress;
            printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), errorMsg, LogEventType.Warning_Message, null, false));
            return;
        }
        this.connected = false;
        // A fresh attempt (not a retry) starts with no config result recorded.
        if (reconnectCount == 0)
            this.configState = null;
        super.connectAddress(macAddress, messageQueue, gattListener, state);
    }

    @Override
    public void disconnect() {
        this.cancelPendingCallbacks();
        this.release();
        super.requestDisconnect();
        handleDisconnect(DisconnectStatus.REQUEST);
    }

    @Override
    public DeviceConnectState getConnectState() {
        return this.connectState;
    }

    @Override
    public int getReconnectCount() {
        return this.reconnectCount;
    }

    public void setWifiSsid(String wifiSsid) {
        this.wifiSsid = wifiSsid;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    @Override
    protected void onReconnect() {
        if (!BleStateManager.getInstance().isBluetoothEnabled()) {
            printLogMessage(getSupperLogInfo(deviceId, "failed to reconnect device,bluetooth status error..", LogEventType.Reconnect_Message, null, false));
            onConfigResult(deviceInfo, DeviceConfigState.CONFIG_FAILURE, 23);
            this.handleDisconnect(DisconnectStatus.CANCEL);
            return;
        }
        state = DeviceState.FREE;
        // Incremented before connectDevice, so the non-zero count keeps the configState recorded
        // so far.
        reconnectCount++;
        printLogMessage(getSupperLogInfo(deviceId, "reconnect device with count=" + reconnectCount, LogEventType.Reconnect_Message, null, true));
        // Builds a new write queue from the stored SSID and password for this retry.
        Queue queue = QueueFactory.createWifiQueue(wifiSsid, wifiPassword);
        this.connectDevice(deviceId, queue, DeviceState.CONFIG_WIFI_PASSWORD);
    }
}
