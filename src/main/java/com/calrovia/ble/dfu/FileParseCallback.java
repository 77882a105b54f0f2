/*
 * Receives the parse result from FirmwareFileLoader for one DeviceUpgrader2 and writes it into the
 * upgrader's fields. A null or empty frame list is reported, then fails the upgrade with code 2
 * and cancels the connection. Otherwise the frames, image size and frame total are stored. If the
 * upgrader is already waiting at WRITE_IMAGE_SIZE_COMMAND, the image-size command is sent now;
 * otherwise handleDfuResponse finds the stored frames when it reaches that step.
 */
package com.calrovia.ble.dfu;

import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.business.upgrade.file.FirmwareFileCallback;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.config2.protocol.ConnectStep;

import java.util.List;

class FileParseCallback implements FirmwareFileCallback {
    final DeviceUpgrader2 upgrader;

    FileParseCallback(DeviceUpgrader2 deviceUpgrader) {
        upgrader = deviceUpgrader;
    }

    @Override
    public void onFileParsed(int imageSize, List firmwareFrames, int frameTotal, byte[] fileBody, String errorTip) {
        String msgTip=null;
        if(firmwareFrames == null || firmwareFrames.size() == 0) {
            msgTip = "failed to parse upgrade file,has exception >> " + errorTip;
            EventReporter.getInstance().report(upgrader.connectAddress, LogEventType.Program_Exception, true, msgTip, null);
            upgrader.updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, 2);
            upgrader.disconnectWithStatus(DisconnectStatus.CANCEL);
        } else {
            msgTip = "success to parse upgrade file : " + imageSize;
            EventReporter.getInstance().report(upgrader.connectAddress, LogEventType.Upgrade_Message, true, msgTip,  null);
            upgrader.firmwareFrames = firmwareFrames;
            upgrader.imageSize = imageSize;
            upgrader.frameTotal = frameTotal;
            if(upgrader.currentStep == ConnectStep.WRITE_IMAGE_SIZE_COMMAND) {
                upgrader.handleWorkingFlow(upgrader.currentStep);
            }
        }

    }
}
