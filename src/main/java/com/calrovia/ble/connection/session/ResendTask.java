/*
 * Runnable that GattEventHandler posts three seconds after a command's chunks are all confirmed
 * written; it logs and sends the head of the session's command queue again without removing it.
 */
package com.calrovia.ble.connection.session;

import com.calrovia.ble.report.LogEventType;

class ResendTask implements Runnable {
    final A6DeviceSession workflow;

    ResendTask(A6DeviceSession workflow) {
        this.workflow = workflow;
    }

    @Override
    public void run() {
        workflow.printLogMessage(workflow.getGeneralLogInfo(workflow.macAddress, "resend write command",
                LogEventType.Warning_Message, null, true));
        DataPackage dc = (DataPackage) workflow.commandQueue.peek();
        workflow.sendCachedCommand(dc);
    }
}
