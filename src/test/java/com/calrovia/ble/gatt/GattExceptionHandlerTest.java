/*
 * Checks that GattExceptionHandler turns a band's failed connects and early link losses into
 * records for the app's listener. Each record carries a type code, the firmware version and the
 * model number. setUp replaces the singleton through reflection and sets the listener, and
 * tearDown releases it, so no test sees another's handler. One test goes through DeviceManager's
 * scan and sync path; the other connects sessions directly with a given failure status. That
 * second test also checks that a blood pressure monitor, a handler with no listener, and a
 * released handler produce no records.
 */
package com.calrovia.ble.gatt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrovia.ble.OnConnectExceptionListener;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.ExcepetionRecord;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.callback2.DeviceManager;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.connection.session.BmpDeviceSession;
import com.calrovia.ble.connection.session.PedometerConnection;
import com.calrovia.ble.device.BloodPressureUuids;
import com.calrovia.ble.protocol.worker.BaseConnection;
import com.calrovia.ble.stubs.SimulatedBleDevice;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Job e: a band's failed connects and lost links, classified and handed to the app's listener. */
@RunWith(RobolectricTestRunner.class)
public class GattExceptionHandlerTest {

	private final List<String> records = new CopyOnWriteArrayList<String>();
	private final OnConnectExceptionListener listener = new OnConnectExceptionListener() {
		@Override
		public void onConnectException(ExcepetionRecord record) {
			records.add(record.getExceptionType() + " " + record.getFirmwareVersion() + " " + record.getModelNumber());
		}
	};

	@Before
	public void setUp() {
		// Clearing the static "instance" makes getInstance build a fresh handler, with no listener
		// or counts kept from an earlier test.
		ReflectionHelpers.setStaticField(GattExceptionHandler.class, "instance", null);
		GattExceptionHandler.getInstance().setListener(listener);
	}

	@After
	public void tearDown() {
		GattExceptionHandler.getInstance().release();
	}

	/**
	 * Every record from these devices then reads "<type> A1.0 405B", so an assertion differs only
	 * in its type code.
	 */
	static LsDeviceInfo device(String mac, String protocol) {
		LsDeviceInfo info = new LsDeviceInfo();
		info.setMacAddress(mac);
		info.setProtocolType(protocol);
		info.setFirmwareVersion("A1.0");
		info.setModelNumber("405B");
		return info;
	}

	static SimulatedBleDevice band(String mac) {
		return new SimulatedBleDevice(mac)
				.addCharacteristic(BleGattUuids.PEDOMETER_SERVICE_UUID_A5, UUID.fromString("0000A501-0000-1000-8000-00805F9B34FB"), 0x10, null)
				.addCharacteristic(BleGattUuids.PEDOMETER_SERVICE_UUID_A5, BleGattUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID, 0x08, null);
	}

	/** The library's threads (the sessions', the watch's, the main one) run what is due after this time. */
	private static void runLibraryThreads(Duration time) {
		// Moves the clock first, so delayed messages that are due run. The loopers are idled twice
		// because work one looper posts to another during the first pass only runs in the second.
		ShadowSystemClock.advanceBy(time);
		for (int round = 0; round < 2; round++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
		}
	}

	@Test
	public void aBandsFailedConnectsAndLinksLostSoonAfterConnectingReachTheListener() {
		String mac = "AA:BB:CC:DD:EE:01";
		SimulatedBleDevice band = band(mac);
		DeviceManager manager = DeviceManager.getInstance();
		manager.initialize(RuntimeEnvironment.getApplication());
		manager.addMeasureDevice(device(mac, "A5"));
		manager.startDataSync(false);
		try {
			// the band is seen and connected; its link drops four times right after it comes up
			band.advertise(-60);
			runLibraryThreads(Duration.ZERO);
			// The link is dropped four times in a row, each followed by running the threads; these
			// drops yield one type-5 record, not four.
			for (int drop = 0; drop < 4; drop++) {
				band.dropLink();
				runLibraryThreads(Duration.ZERO);
			}
			assertEquals(Arrays.asList("5 A1.0 405B"), records);

			// given up, the band is looked for again: seen, its connect fails
			band.failConnects(133);
			band.advertise(-60);
			runLibraryThreads(Duration.ZERO);
			assertEquals(Arrays.asList("5 A1.0 405B", "2 A1.0 405B"), records);
		} finally {
			// The manager is a singleton, so sync is stopped and the band removed even if an
			// assertion fails; otherwise it would carry over into later tests.
			manager.stopDataSync();
			manager.removeDevice(mac);
		}
	}

	/** A session of its own connects the device (no scan saw it); its connect fails with the status. */
	private static BaseConnection connect(BaseConnection session, SimulatedBleDevice device, int status) {
		// The failure is set before connect, so the session's first attempt already fails with
		// this status.
		device.failConnects(status);
		session.connect(session.macAddress, QueueFactory.createDataSyncQueue(session.deviceInfo), DeviceState.SYNCING);
		runLibraryThreads(Duration.ZERO);
		return session;
	}

	@Test
	public void anUnseenBandAndABlockedGattHaveTheirTypesAMonitorAndARunWithoutListenerGiveNothing() {
		SimulatedBleDevice band = band("AA:BB:CC:DD:EE:02");
		SimulatedBleDevice monitor = new SimulatedBleDevice("AA:BB:CC:DD:EE:03")
				.addCharacteristic(BloodPressureUuids.SERVICE, BloodPressureUuids.MEASUREMENT, 0x20, null);
		LsDeviceInfo info = device("AA:BB:CC:DD:EE:02", "A5");
		LsDeviceInfo bmp = device("AA:BB:CC:DD:EE:03", "STANDARD");
		connect(new PedometerConnection(info.getMacAddress(), info, RuntimeEnvironment.getApplication()), band, 133);
		// A new session on the same band, failing with 257 instead of 133, yields type 4 where 133
		// yielded type 3.
		connect(new PedometerConnection(info.getMacAddress(), info, RuntimeEnvironment.getApplication()), band, 257);
		connect(new BmpDeviceSession(bmp.getMacAddress(), bmp, RuntimeEnvironment.getApplication()), monitor, 133);
		// The monitor's session failed too, but only the two band failures are recorded.
		assertEquals(Arrays.asList("3 A1.0 405B", "4 A1.0 405B"), records);

		// without a listener, then released, the band's failures are not reported
		GattExceptionHandler.getInstance().setListener(null);
		connect(new PedometerConnection(info.getMacAddress(), info, RuntimeEnvironment.getApplication()), band, 133);
		GattExceptionHandler.getInstance().setListener(listener);
		// The listener is set back before release, so if no record appears after this, it is the
		// release that stops reporting.
		GattExceptionHandler.getInstance().release();
		connect(new PedometerConnection(info.getMacAddress(), info, RuntimeEnvironment.getApplication()), band, 133);
		assertEquals(2, records.size());
	}
}
