package com.calrovia.ble.connection;

import com.calrovia.ble.core.ConnectStatus;
import com.calrovia.ble.core.TimeoutConstants;
import com.calrovia.ble.device.session.PendingCommand;
import com.calrovia.ble.core.log.BleLogReporter;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.core.log.category.LogCategory;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.gatt.GattEventListener;
import com.calrovia.ble.gatt.client.model.GattCharacteristicInfo;
import com.calrovia.ble.protocol.BleUuids;
import com.calrovia.ble.protocol.workflow.CommandType;
import com.calrovia.ble.state.BleStateManager;
import com.calrovia.ble.util.FirmwareUtils;
import com.calrovia.ble.util.HexUtils;
import com.calrovia.ble.util.UuidUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * GATT event callback for a single device connection.
 *
 * <p>Routes connection-state transitions, characteristic read/enable completion,
 * write acknowledgements, and incoming value notifications to the parent
 * {@link DeviceConnection}.</p>
 */
class ConnectionCallback implements GattEventListener {

    /** The parent connection that owns this callback. */
    final DeviceConnection connection;

    ConnectionCallback(DeviceConnection conn) {
        this.connection = conn;
    }

    /**
     * Called when reading device info or enabling characteristics has completed;
     * advances to the next command.
     */
    @Override
    public void onCharacteristicStatus(CharacteristicStatus charStatus, boolean isSuccess, UUID serviceUUID, UUID charUUID) {
        // Cancel the read watchdog before advancing, so it cannot fire while the next command
        // runs.
        if (CharacteristicStatus.READ_DONE == charStatus) {
            String logMessage = "Read device info complete, deviceInfo=" + connection.deviceInfo;
            connection.printLogMessage(connection.getGeneralLogInfo(connection.deviceInfo.getMacAddress(), logMessage, LogCategory.Warning_Message, null, true));
            connection.cancelReadTimeout();
            CommandType nextCmd = connection.nextCommand();
            connection.executeCommand(nextCmd);
        } else if (CharacteristicStatus.ENABLE_DONE == charStatus) {
            String logMessage = "enable character complete";
            connection.printLogMessage(connection.getGeneralLogInfo(connection.deviceInfo.getMacAddress(), logMessage, LogCategory.Warning_Message, null, true));
            // Set connected before choosing the next command, so that step already sees the
            // connection as usable.
            connection.connected = true;
            CommandType nextCmd = connection.nextCommand();
            connection.executeCommand(nextCmd);
        }
    }

    /**
     * Restarts the pairing timeout while no retry has been made yet.
     */
    @Override
    public void onFailure(String error) {
        // Only the first attempt gets the timeout reset. Removing the pending timeout first keeps
        // a single copy queued, which then fires after the full pairing timeout.
        if (connection.handler != null && connection.pairRetryCount == 0) {
            connection.handler.removeCallbacks(connection.connectTimeoutTask);
            connection.handler.postDelayed(connection.connectTimeoutTask, TimeoutConstants.DEVICE_PAIR_TIME_OUT_180);
        }
    }

    /**
     * Called when the GATT connection state changes (connected/disconnected).
     * On disconnect, handles a user-requested cancel or, while pairing, reports
     * the abnormal disconnect and then finishes or retries the connection.
     */
    @Override
    public void onConnectStateChanged(String error, DeviceConnectState newState, int oldState, int status) {
        // Listeners hear every state change, including disconnects that are then retried or
        // ignored below.
        connection.notifyConnectState(newState);

        if (DeviceConnectState.DISCONNECTED == newState) {
            // A user cancel takes priority: it reports FAILED_USER_CANCEL and releases the
            // connection without any retry.
            if (connection.isCancelRequested()) {
                connection.handleDisconnect(
                        DisconnectStatus.REQUEST,
                        ResultCode.FAILED_USER_CANCEL);
                connection.release();
                return;
            }

            // With no handler thread there is nothing to cancel or retry, so the disconnect is
            // only reported.
            if (connection.handlerThread == null) {
                return;
            }

            // Drop any queued reconnect before deciding here whether to retry.
            connection.cancelReconnect();

            // Only a disconnect during pairing produces a result; in other states it is just
            // reported to listeners.
            if (ConnectStatus.PAIRING == connection.state) {
                BleLogReporter.getInstance().report(connection.deviceId,
                        LogCategory.Abnormal_Disconnect, true,
                        connection.getFlowName(), null);
                CommandType cmd = connection.commandType;
                switch (cmd) {
                    // The device is expected to drop the link after the disconnect command, so
                    // this counts as success.
                    case WRITE_DISCONNECT:
                        connection.notifyResult(
                                connection.deviceInfo,
                                ResultCode.SUCCESS);
                        break;
                    default:
                        BleStateManager manager = BleStateManager.getInstance();
                        // With Bluetooth off a retry cannot succeed, so report
                        // FAILED_BLUETOOTH_CLOSE instead.
                        if (!manager.isEnabled()) {
                            connection.notifyResult(
                                    connection.deviceInfo,
                                    ResultCode.FAILED_BLUETOOTH_CLOSE);
                            return;
                        }
                        connection.retryConnect();
                        break;
                }
                return;
            }
        }
    }

    /**
     * Called when all GATT services and characteristics are ready.
     * Stores the task and descriptor queues, then advances to the next command.
     */
    @Override
    public void onServicesReady(List services, Queue tasks, Queue events) {
        for (Object task : tasks) {
            // Every task must be a GattCharacteristicInfo, or this cast throws.
            GattCharacteristicInfo ch = (GattCharacteristicInfo) task;
            String sourceLog = "source notify characteristic :" + ch.toString();
            BleLogger.log(this, sourceLog, 3);
        }

        connection.taskQueue = tasks;
        connection.descriptorQueue = events;
        // A separate copy is consumed while enabling descriptors, so descriptorQueue keeps the
        // full list.
        connection.remainingDescriptors = new LinkedList<>(events);
        // CONNECTED_SUCCESS is reported before the first command starts.
        connection.notifyConnectState(DeviceConnectState.CONNECTED_SUCCESS);
        CommandType cmd = connection.nextCommand();
        connection.executeCommand(cmd);
    }

    /**
     * Called when a notification/indication value arrives from the device.
     * Data from the A6 service goes to the data handler; other services are only logged.
     */
    @Override
    public void onValueChanged(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        if (serviceUUID.equals(BleUuids.DEVICE_SERVICE_UUID_A6)) {
            connection.dataHandler.handleValue(characteristicUUID, value);
        } else {
            String log = "service err, not parse data, uuid= "
                    + serviceUUID;
            connection.printLogMessage(connection.getGeneralLogInfo(
                    connection.deviceInfo.getMacAddress(), log,
                    LogCategory.Warning_Message, null, true));
        }
    }

    /**
     * Called when a characteristic value is read from the device.
     * Parses feature info from Device A6 and advances to the next command.
     */
    @Override
    public void onValueRead(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        // The read watchdog is cancelled for every read, including reads from other services that
        // are then ignored.
        connection.cancelReadTimeout();

        if (!BleUuids.DEVICE_SERVICE_UUID_A6.equals(serviceUUID)) {
            return;
        }

        if (BleUuids.DEVICE_A6_INFO_FEATURE_CHARACTERISTIC_UUID.equals(characteristicUUID)) {
            // Feature info must be stored before advancing, in case the next command depends on
            // it.
            connection.featureInfo = FirmwareUtils.parseFeatureInfo(value);
            CommandType nextCmd = connection.nextCommand();
            connection.executeCommand(nextCmd);
            String logMessage = "R<<feature<< "
                    + HexUtils.toHexString(value) + ",feature="
                    + connection.featureInfo;
            connection.printLogMessage(connection.getGeneralLogInfo(
                    connection.deviceId, logMessage,
                    LogCategory.Read_Character,
                    UuidUtils.format(characteristicUUID), true));
        }
    }

    /**
     * Called when a write to a characteristic has been acknowledged by the device.
     * Cancels the write timeout and schedules a resend if the pending command
     * asks for one for the written value.
     */
    @Override
    public void onValueWritten(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        String logMessage = "onCharacteristicWrite" + " workflow:"
                + connection.commandType + ",serice uuid:"
                + UuidUtils.format(serviceUUID) + ",characteristic uuid:"
                + UuidUtils.format(characteristicUUID);
        connection.printLogMessage(connection.getGeneralLogInfo(connection.deviceId,
                logMessage, LogCategory.Warning_Message, null, true));
        // Every acknowledged write cancels the write timeout, including writes to the ack
        // characteristic.
        connection.cancelWriteTimeout();

        // Writes to the ack characteristic never lead to a resend.
        if (characteristicUUID.equals(BleUuids.DEVICE_A6_WRITE_ACK_UUID)) {
            return;
        }

        // peek leaves the command at the head of the queue, so the resend task finds the same
        // command.
        PendingCommand command = (PendingCommand) connection.pendingCommands.peek();
        if (command == null || !command.shouldResend(value)) {
            return;
        }

        String resendLog = "write command completed, 3s resend";
        connection.printLogMessage(connection.getGeneralLogInfo(
                connection.deviceId, resendLog,
                LogCategory.Warning_Message, null, true));
        // The resend runs 3000 ms (3 s) after the acknowledgement, on the connection's handler.
        connection.handler.postDelayed(connection.resendWriteTask, 3000);
    }
}
