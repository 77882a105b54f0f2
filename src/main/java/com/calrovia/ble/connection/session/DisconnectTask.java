/*
 * Runs after a delay and moves a session past the WRITE_UTC_TIME step. If the owner is still at
 * that step, it logs a warning and executes the next step. Otherwise it only logs the step the
 * session has reached.
 */
package com.calrovia.ble.connection.session;

import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.log.report.bean.LogInfo;

class DisconnectTask implements Runnable {
    final ProtocolConnection owner;

    DisconnectTask(ProtocolConnection connection) {
        this.owner = connection;
    }

    @Override
    public void run() {
        String str = null;
        // The check matters because the task can fire after the session has already moved on; no
        // step is run then.
        if (this.owner.currentStep == ConnectStep.WRITE_UTC_TIME) {
            str = "send disconnect cmd now.";
            LogInfo logInfo = this.owner.getAdvancedLogInfo(this.owner.macAddress, str, LogEventType.Warning_Message, null, true);
            this.owner.printLogMessage(logInfo);
            this.owner.executeStep(this.owner.nextStep());
            return;
        }

        str = "failed to send disconnect cmd,status error=" + this.owner.currentStep;
        LogInfo logInfo = this.owner.getAdvancedLogInfo(this.owner.macAddress, str, LogEventType.Warning_Message, null, true);
        this.owner.printLogMessage(logInfo);

    }
}
