/*
 * Receives the result of parsing a firmware file and passes it to the DeviceUpgradeProcess it was
 * built with. A null or empty frame list counts as a failed parse: the error is reported, the
 * upgrade is marked failed and the device is disconnected with CANCEL. On success the frames,
 * image size and frame count are stored on the process. The workflow is resumed only if the
 * process is already at the WRITE_IMAGE_SIZE_COMMAND step; otherwise only the fields are set.
 */
package com.calrovia.ble.upgrade;

import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.business.upgrade.file.FirmwareFileCallback;

import java.util.List;

class UpgradeFileParseListener implements FirmwareFileCallback {

	final DeviceUpgradeProcess upgrader;

	UpgradeFileParseListener(DeviceUpgradeProcess upgrader) {
		this.upgrader = upgrader;
	}
	@Override
	public void onFileParsed(int imageSize, List<byte[]> groupData, int frameCount, byte[] bytes, String errorInfo) {
		// Null and empty lists are handled the same way, and errorInfo is used only in the log
		// text.
		if (groupData == null || groupData.size() == 0) {
			String logMessage = "failed to parse upgrade file,has exception >> " + errorInfo;
			EventReporter.getInstance().report(upgrader.deviceId, LogEventType.Program_Exception, true, logMessage, null);
			upgrader.updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, 2);
			upgrader.disconnectWithStatus(DisconnectStatus.CANCEL);
			return;
		}
		String logMessage = "success to parse upgrade file : " + imageSize;
		EventReporter.getInstance().report(upgrader.deviceId, LogEventType.Upgrade_Message, true, logMessage, null);
		// These fields are set before the workflow check below, so a resumed step sees the parsed
		// data.
		upgrader.firmwareFrames = groupData;
		upgrader.imageSize = imageSize;
		upgrader.frameCount = frameCount;
		if (upgrader.measureHandler == ConnectStep.WRITE_IMAGE_SIZE_COMMAND) {
			upgrader.handleWorkflowState(upgrader.measureHandler);
		}
	}

}
