package com.calrovia.ble.report;

import android.os.Looper;
import android.os.Message;

import com.calrovia.ble.core.log.BleLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes the action log: each reported event becomes one line of a text file in the folder that
 * the report profiles name. Lines are cached and written in one go after FLUSH_DELAY ms, on the
 * given looper's thread. Nothing is written without the SDK permission of the profiles.
 */
public class ActionReporter {

	static final long FLUSH_DELAY = 1000;

	private final BleReportProfiles profiles;
	private final ActionHandler handler;
	final StringBuffer cacheBuffer = new StringBuffer();
	final String actionFilePath;
	int startServiceCount;
	boolean serviceStopped;

	public ActionReporter(BleReportProfiles profiles, Looper looper) {
		this.profiles = profiles;
		this.handler = new ActionHandler(this, looper);
		String name = LogFileUtil.buildFileName(System.currentTimeMillis(), 0);
		this.actionFilePath = new File(profiles.getFilePath(), name).getPath();
	}

	public void report(ActionEvent event, boolean isSuccess, String param, String outParam) {
		if (!profiles.isSaveActionReport()) {
			return;
		}
		Message msg = handler.obtainMessage();
		msg.arg1 = 8;
		msg.obj = new ActionEventInfo(event, isSuccess, param, outParam);
		handler.sendMessage(msg);
	}

	/** Starts the log of a run with a header line that names the app and its user. */
	void writeStartSdkEvent(ActionEventInfo event) {
		writeLine(actionFilePath, "\r\n[" + event.getStartTime() + "]\t\tStart SDK\t\tapp="
				+ profiles.getAppVersion() + ", user=" + profiles.getUserName());
	}

	/** Caches a line for the action file at path; the first line cached schedules the flush. */
	void writeLine(String path, String line) {
		if (cacheBuffer.length() == 0) {
			Message msg = handler.obtainMessage();
			msg.arg1 = 1;
			handler.sendMessageDelayed(msg, FLUSH_DELAY);
		}
		cacheBuffer.append(line).append("\r\n");
	}

	void flush(StringBuffer buffer) {
		File file = new File(actionFilePath);
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file, true)) {
			writer.write(buffer.toString());
			buffer.setLength(0);
		} catch (IOException e) {
			BleLogger.log(this, "failed to write action log " + actionFilePath + ": " + e, 1);
			buffer.setLength(0);
		}
	}
}
