/*
 * Receives the firmware parse result and stores it in DeviceUpgrader, then sends the image size
 * step if the upgrader is waiting at it.
 */
package com.calrovia.ble.dfu;

import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.business.upgrade.file.FirmwareFileCallback;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.config2.protocol.ConnectStep;

import java.util.List;

class UpgradeFileCallback implements FirmwareFileCallback
{
	final DeviceUpgrader owner;
	UpgradeFileCallback(DeviceUpgrader owner)
	{
		this.owner=owner;
	}
	@Override
	public void onFileParsed(int fileLength,List frames,int sourceLength,byte[] fileChecksum, String error)
	{
		
		// No frames means the parse failed, so it reports failure code 2 with the parser's error
		// and cancels the session.
		if(frames==null||frames.size()==0)
		{
			String message="failed to parse upgrade file,has exception >> "+error;
			EventReporter.getInstance().report(owner.deviceAddress, LogEventType.Program_Exception, true, message, null);
			
			owner.updateUpgradeStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,2);
			
			owner.disconnectDevice(DisconnectStatus.CANCEL);
			return;
		}
		String message="success to parse upgrade file : "+fileLength;
		EventReporter.getInstance().report(owner.deviceAddress, LogEventType.Upgrade_Message, true, message, null);
		
		owner.frames=frames;
		owner.firmwareSize=fileLength;
		owner.frameCount=sourceLength;
		// handleDfuResponse leaves currentStep at image size while frames are missing, so the step
		// is sent from here.
		if(owner.currentStep==ConnectStep.WRITE_IMAGE_SIZE_COMMAND)
		{
			owner.handleStep(owner.currentStep);
		}
	}
}
