/*
 * Runs on the given looper and turns queued messages into writes through ActionReporter, choosing
 * the action by msg.arg1. A value of 1 flushes the reporter's cacheBuffer, and 8 formats the
 * ActionEventInfo carried in obj and appends it to the action file. Before formatting, it updates
 * the reporter's Start_Service counter and serviceStopped flag, because the line layout depends on
 * both.
 */
package com.calrovia.ble.report;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ActionHandler extends Handler {

	final ActionReporter reporter;
	
	public ActionHandler(ActionReporter reporter, Looper mainLooper) {
		super(mainLooper);
		this.reporter = reporter;
	}

	@Override
    public void handleMessage(Message msg) {
		if (msg == null)
			return;
		switch (msg.arg1) {
		case 1:
			reporter.flush(reporter.cacheBuffer);
			break;
		case 8:
			if (msg != null && msg.obj != null
					&& (msg.obj instanceof ActionEventInfo)) {
				ActionEventInfo event = (ActionEventInfo) msg.obj;
				// Start_SDK events skip formatLine and the service bookkeeping and go to their own
				// writer.
				if( ActionEvent.Start_SDK == event.getEventType())
				{
					reporter.writeStartSdkEvent(event);
					break;
				}
				if (ActionEvent.Start_Service == event.getEventType() ) {
					// The counter is incremented before it is copied, so the first start carries 1
					// and gets no leading blank line.
					reporter.startServiceCount++;
					event.setEventCount(reporter.startServiceCount);
					reporter.serviceStopped = false;
				} else if (ActionEvent.Stop_Service==event.getEventType() ) {
					reporter.serviceStopped = true;
				}
				// serviceStopped is passed as formatLine's success flag, so an Abnormal_Disconnect
				// gets surrounding breaks only while the service is running.
				reporter.writeLine(reporter.actionFilePath, event.formatLine(reporter.serviceStopped));
				
				// a Close_Gatt event after the service stopped is written twice
				if (ActionEvent.Close_Gatt == event.getEventType() 
						&& reporter.serviceStopped == true) {
					reporter.writeLine(reporter.actionFilePath, event.formatLine(reporter.serviceStopped));
				}
			}
			break;
		default:
			break;
		}
	}
}
