/*
 * Checks that ActionReporter appends reported events as CRLF-separated, tab-aligned lines to an
 * action file in the folder given by BleReportProfiles. Writes are flushed only after FLUSH_DELAY
 * has passed on the looper handed to the reporter. No file is created without the permission flag.
 * The service start and stop events shape later lines. Separately, LogFileFilter and
 * LogFileComparator choose and order the log files in a folder.
 */
package com.calrovia.ble.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActionReporterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The app version and user name set here reappear on the Start SDK line as "app=2.1,
	 * user=tester".
	 */
	private ActionReporter newReporter(boolean permission) {
		BleReportProfiles profiles = new BleReportProfiles(permission);
		profiles.setFilePath(folder.getRoot().getPath());
		profiles.setAppVersion("2.1");
		profiles.setUserName("tester");
		return new ActionReporter(profiles, Looper.getMainLooper());
	}

	private String readLog(ActionReporter reporter) throws Exception {
		// Advancing the main looper by FLUSH_DELAY runs the pending flush; reading the file
		// earlier would miss the lines.
		ShadowLooper.idleMainLooper(ActionReporter.FLUSH_DELAY, TimeUnit.MILLISECONDS);
		return new String(Files.readAllBytes(new File(reporter.actionFilePath).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void writesReportedEventsAsLinesOfTheActionFile() throws Exception {
		ActionReporter reporter = newReporter(true);
		reporter.report(ActionEvent.Start_SDK, true, null, null);
		reporter.report(ActionEvent.Start_Service, true, null, null);
		reporter.report(ActionEvent.Write_Push_Msg, true, "A1B2", "alarm");
		reporter.report(ActionEvent.Connect_State_Change, false, "connected", "gatt");
		String log = readLog(reporter);

		// The first element is empty, so the file begins with a line break before the Start SDK
		// line.
		String[] lines = log.split("\r\n");
		assertEquals("", lines[0]);
		assertTrue(lines[1], lines[1].endsWith("]\t\tStart SDK\t\tapp=2.1, user=tester"));
		// Each line starts with a bracketed hh:mm:ss.SSS timestamp, and an absent value is written
		// as "/".
		assertTrue(lines[2], lines[2].matches("\\[\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\]\t\tStart Service\t\t  S\t\t  /\t\t  /\t\t  /"));
		// The write event puts its fourth argument in a column and its third last, prefixed with
		// ">>"; the state change below shows its third argument last without the prefix.
		assertTrue(lines[3], lines[3].endsWith("]\t\tWrite Push Msg\t\t  S\t\t  /\t\t alarm\t\t>>A1B2"));
		// a name of 16 or more characters takes one tab; the state change shows "/" as status
		assertTrue(lines[4], lines[4].endsWith("]\t\tConnect State Change\t  /\t\t  gatt\t\t  /\t\tconnected"));
		// split without a limit drops trailing empty strings, so this counts the leading empty
		// element plus the four event lines.
		assertEquals(5, lines.length);
	}

	@Test
	public void serviceCountAndStopShapeTheLines() throws Exception {
		ActionReporter reporter = newReporter(true);
		reporter.report(ActionEvent.Start_Service, true, null, null);
		reporter.report(ActionEvent.Start_Service, true, null, null);
		reporter.report(ActionEvent.Stop_Service, true, null, null);
		reporter.report(ActionEvent.Close_Gatt, true, null, null);
		// The -1 limit keeps trailing empty strings, so the indexes below match the file's real
		// line breaks.
		String[] lines = readLog(reporter).split("\r\n", -1);

		// the second start of the service is set off by a blank line
		assertTrue(lines[0].contains("Start Service"));
		assertEquals("", lines[1]);
		assertTrue(lines[2].contains("Start Service"));
		assertTrue(lines[3].contains("Stop Service"));
		// after the stop, Close_Gatt shows its count and is written twice
		assertTrue(lines[4], lines[4].endsWith("Close Gatt\t\t  S\t\t  /\t\t  1\t\t  /"));
		// The repeated Close Gatt line sits two lines further down; the line between them is not
		// checked.
		assertEquals(lines[4], lines[6]);
	}

	@Test
	public void writesNothingWithoutThePermission() throws Exception {
		ActionReporter reporter = newReporter(false);
		reporter.report(ActionEvent.App_Message, true, "msg", null);
		ShadowLooper.idleMainLooper(ActionReporter.FLUSH_DELAY, TimeUnit.MILLISECONDS);
		// Without the permission, even the file itself is never created, not just left empty.
		assertFalse(new File(reporter.actionFilePath).exists());
	}

	@Test
	public void picksLogFilesNewestFirst() throws Exception {
		// Newer times sort first, and within one time the higher index sorts first. The legacy
		// name passes the filter and sorts after every built name, and notes.txt is filtered out.
		File older = folder.newFile(LogFileUtil.buildFileName(1000L, 0));
		File newerFirst = folder.newFile(LogFileUtil.buildFileName(2000L, 0));
		File newerSecond = folder.newFile(LogFileUtil.buildFileName(2000L, 1));
		File legacy = folder.newFile("LSBLE-old.txt");
		folder.newFile("notes.txt");

		File[] files = folder.getRoot().listFiles(new LogFileFilter());
		Arrays.sort(files, new LogFileComparator());
		assertArrayEquals(new File[] {newerSecond, newerFirst, older, legacy}, files);
	}
}
