/*
 * Checks DeviceScanner in two modes. In normal mode, advertisements from a target address reach
 * onDeviceBound. The matching ignores case, a repeated advertisement is reported only once, and
 * setting the target again lets the device be reported again. In upgrade mode, a ScanTaskBase gets
 * the result or a timeout, the timeout is heard only once BLUETOOTH_SCAN is granted, and a result
 * cancels the pending timeout.
 */
package com.calrovia.ble.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.calrovia.ble.bean.BleScanResults;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.core.BleSessionManager;
import com.calrovia.ble.core.scan.ScanTaskBase;
import com.calrovia.ble.stubs.SimulatedBleDevice;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceScannerTest {

	private static final String MAC = "00:11:22:33:44:D1";

	/**
	 * Scan callbacks may come from other threads, so the list tolerates concurrent appends.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	/**
	 * Sends one advertisement and then runs the main looper for the given seconds, so posted scan
	 * callbacks are delivered.
	 */
	private void advertise(SimulatedBleDevice device, long idleSeconds) {
		device.advertise(-55);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(idleSeconds));
	}

	@Test
	public void aTargetIsReportedOnceAndAnUpgradeScanTimesOutOnlyWithoutAResult() {
		SimulatedBleDevice device = new SimulatedBleDevice(MAC);
		DeviceScanner scanner = new DeviceScanner();
		scanner.setScanTarget(MAC.toLowerCase());
		scanner.startScan(new BleEventCallback() {
			@Override
			public void onDeviceBound(String mac, LsDeviceInfo deviceInfo) {
				events.add("found " + deviceInfo.getMacAddress());
			}
		});
		advertise(device, 0);
		// A second advertisement under the same target adds no event.
		advertise(device, 0);
		// Setting the target again, now in upper case, re-arms the report; the next advertisement
		// yields the second "found".
		scanner.setScanTarget(MAC);
		advertise(device, 0);

		ScanTaskBase upgrade = new ScanTaskBase() {
			@Override
			public void onScanResult(BleScanResults result) {
				events.add("upgrade mode " + result.getAddress());
			}

			@Override
			public void onScanTimeout() {
				events.add("timeout");
			}
		};
		// no permission to scan: the time limit passes unheard; with it, it is heard; a result ends it
		BleSessionManager.getInstance().init(RuntimeEnvironment.getApplication());
		scanner.startUpgradeScan(upgrade, 10000);
		// The full ten seconds pass without a "timeout" entry, since the permission is not yet
		// granted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
		scanner.startUpgradeScan(upgrade, 10000);
		// With the permission, the same wait yields the single "timeout" entry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		scanner.startUpgradeScan(upgrade, 10000);
		// The result arrives within the ten-second window, and the full wait afterwards adds no
		// second timeout.
		advertise(device, 10);
		scanner.stopScan();
		// Exactly one timeout and one upgrade result follow the two reports from normal mode.
		assertEquals(Arrays.asList("found " + MAC, "found " + MAC, "timeout", "upgrade mode " + MAC), events);
	}
}
