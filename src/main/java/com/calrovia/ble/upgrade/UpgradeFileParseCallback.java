/*
 * Receives the result of parsing a firmware file for a FirmwareUpgrader. A non-empty frame list is
 * stored together with the image size and frame count, and WRITE_IMAGE_SIZE_COMMAND runs at once
 * if the workflow is already waiting on it. A null or empty list reports the exception text, marks
 * the upgrade failed and cancels the connection.
 */
package com.calrovia.ble.upgrade;

import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.business.upgrade.file.FirmwareFileCallback;
import com.calrovia.ble.config2.protocol.ConnectStep;

import java.util.List;

class UpgradeFileParseCallback implements FirmwareFileCallback {
    final FirmwareUpgrader upgrader;

    UpgradeFileParseCallback(final FirmwareUpgrader firmwareUpgrader) {
        this.upgrader = firmwareUpgrader;
    }

    @Override
    public void onFileParsed(int size, List hexFrames, int frames, byte[] newfile, String exception) {
        if (hexFrames != null && hexFrames.size() != 0) {
            String mystr = new StringBuilder().append("success to parse upgrade file : ").append(size).toString();
            EventReporter.getInstance().report(upgrader.deviceId, LogEventType.Upgrade_Message, true, mystr, null);
            this.upgrader.hexFrames = hexFrames;
            this.upgrader.imageSize = size;
            this.upgrader.frameCount = frames;
            // If the workflow has not reached WRITE_IMAGE_SIZE_COMMAND yet, the parsed data is
            // only stored here.
            if (this.upgrader.measureHandler == ConnectStep.WRITE_IMAGE_SIZE_COMMAND) {
                this.upgrader.runWorkflowStep(this.upgrader.measureHandler);
            }
        } else {
            String message = new StringBuilder().append("failed to parse upgrade file,has exception >> ").append(exception).toString();
            EventReporter.getInstance().report(upgrader.deviceId, LogEventType.Program_Exception, true, message, null);
            // The failure status is set before the CANCEL close, so it is already in place when
            // the disconnect is processed.
            this.upgrader.updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, 2);
            this.upgrader.closeConnection(DisconnectStatus.CANCEL);
        }
    }
}
