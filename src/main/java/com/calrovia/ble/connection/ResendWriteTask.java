/*
 * Runs after a delay to resend a write command. It peeks at the head of the connection's pending
 * command queue without removing it and passes that entry, which may be null, to
 * resendWriteCommand.
 */
package com.calrovia.ble.connection;

import com.calrovia.ble.device.session.PendingCommand;
import com.calrovia.ble.core.log.category.LogCategory;

/**
 * Resends the command at the head of the pending command queue.
 */
class ResendWriteTask implements Runnable {

    final DeviceConnection connection;

    ResendWriteTask(DeviceConnection conn) {
        this.connection = conn;
    }

    @Override
    public void run() {
        String logMessage = "resend write command";
        connection.printLogMessage(connection.getGeneralLogInfo(
                connection.deviceId, logMessage,
                LogCategory.Warning_Message, null, true));
        PendingCommand command = (PendingCommand) connection.pendingCommands.peek();
        connection.resendWriteCommand(command);
    }
}
