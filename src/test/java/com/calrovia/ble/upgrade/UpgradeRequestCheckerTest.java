/*
 * Checks UpgradeRequestChecker.validateUpgradeRequest. A bad address or a bad file returns false
 * and reports UPGRADE_FAILURE with code 1 or 2, while an accepted request returns true and reports
 * nothing.
 */
package com.calrovia.ble.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrovia.ble.OnDeviceUpgradeListener;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job c: an upgrade request is checked before anything connects. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeRequestCheckerTest {

	private static final String MAC = "00:11:22:33:44:99";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aBadAddressGivesCode1AndABadFileCode2() throws Exception {
		final List<String> events = new ArrayList<String>();
		OnDeviceUpgradeListener listener = new OnDeviceUpgradeListener() {
			@Override
			public void onDeviceUpdradeStateChange(String mac, DeviceUpgradeStatus status, int code) {
				events.add(mac + " " + status + " " + code);
			}

			@Override
			public void onDeviceUpgradeProcess(int percent) {
			}
		};
		// A file holding only the end-of-file record, with a mixed-case .Hex name; the checker
		// accepts it below.
		File hex = FirmwareFiles.write(folder.getRoot(), "FW_4.Hex", ":00000001FF\n");
		UpgradeRequestChecker checker = UpgradeRequestChecker.getInstance();

		// Five octets instead of six gives code 1, reported under the address as given.
		assertFalse(checker.validateUpgradeRequest("00:11:22:33:44", hex, listener));
		// Both a file that was never written and an existing file named .txt give code 2.
		assertFalse(checker.validateUpgradeRequest(MAC, new File(folder.getRoot(), "missing.hex"), listener));
		assertFalse(checker.validateUpgradeRequest(MAC, FirmwareFiles.write(folder.getRoot(), "fw.txt", "x"), listener));
		assertTrue(checker.validateUpgradeRequest(MAC, hex, listener));
		// Four calls give three events, because the accepted request adds none.
		assertEquals(Arrays.asList("00:11:22:33:44 UPGRADE_FAILURE 1", MAC + " UPGRADE_FAILURE 2", MAC + " UPGRADE_FAILURE 2"), events);
	}
}
