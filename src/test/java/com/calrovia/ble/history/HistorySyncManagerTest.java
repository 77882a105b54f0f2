/*
 * Drives HistorySyncManager with parsed or hand-built records and checks the history progress it
 * reports through ReceiveDataCallback. An info record with a record total opens a round with START
 * 0. Each later record adds to a received count and reports SYNCING as that count's percentage of
 * the total. Reaching the total, or two seconds with no record, ends the round with END 100. The
 * timeout runs on the main looper, whose clock Robolectric advances only when idle() is called.
 */
package com.calrovia.ble.history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerHeartRateData;
import com.calrovia.ble.bean.PedometerInfo;
import com.calrovia.ble.bean.PedometerRunningCalorieData;
import com.calrovia.ble.bean.PedometerSleepData;
import com.calrovia.ble.bean.constant.DataSyncingState;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.broadcast.parse.MessageParser;
import com.calrovia.ble.sleep.ByteFormatter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistorySyncManagerTest {

	/**
	 * Each callback appends one line, so a test can compare the order and content of all reports
	 * as a single list.
	 */
	private final List<String> events = new ArrayList<String>();
	private final ReceiveDataCallback callback = new ReceiveDataCallback() {
		@Override
		public void onHistoryDataNotify(String mac, DataSyncingState state, int progress) {
			events.add(mac + " " + state + " " + progress);
		}

		@Override
		public void onReceivePedometerMeasureData(Object data, PacketProfile profile, String srcData) {
			events.add("data " + profile);
		}
	};
	/**
	 * The manager's timeout is posted to this main-looper handler, so idle() decides when END
	 * appears.
	 */
	private final HistorySyncManager manager = new HistorySyncManager(new Handler(Looper.getMainLooper()));
	private final LsDeviceInfo device = device("A5");

	private static LsDeviceInfo device(String protocol) {
		LsDeviceInfo device = new LsDeviceInfo();
		device.setProtocolType(protocol);
		device.setMacAddress("AA:BB:CC:DD:EE:FF");
		return device;
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Parses the packet as the device's data handler does and hands record and bytes on. */
	private void receive(Class type, String hex) {
		HandlerMessage message = new HandlerMessage();
		message.setLsDevice(device);
		message.setData(hex);
		// The hex goes in twice: parsed into a record, and as raw bytes that the manager can count
		// for records it does not recognise.
		manager.onDataReceived(device, MessageParser.parseMessage(type, message), callback,
				ByteFormatter.hexStringToBytes(hex));
	}

	private static PedometerHeartRateData heartRates(int count) {
		PedometerHeartRateData data = new PedometerHeartRateData();
		for (int i = 0; i < count; i++) {
			data.addHeartRates(70 + i);
		}
		return data;
	}

	private static PedometerSleepData sleeps(int count) {
		PedometerSleepData data = new PedometerSleepData();
		for (int i = 0; i < count; i++) {
			data.addSleeps(i);
		}
		return data;
	}

	private static PedometerInfo info(int records) {
		PedometerInfo info = new PedometerInfo();
		info.setMeasurementDataSize(records);
		return info;
	}

	@Test
	public void reportsProgressOfTheAnnouncedRecordsAndEndsAfterTwoSecondsOfSilence() {
		// device info C8, flag 2: 0x0A records to come
		receive(PedometerInfo.class, "C8AABBCCDDEEFF" + "3430354131" + "56312E30" + "48312E30" + "50" + "02" + "0000000A");
		// sport heart rates 73: utc, 0x0C, 5 remaining, 3 rates
		receive(PedometerHeartRateData.class, "73" + "6553F100" + "0C" + "0005" + "484B50");
		// sleep 83: utc, 0x0C, 2 remaining, 3 values
		receive(PedometerSleepData.class, "83" + "6553F100" + "0C" + "0002" + "03" + "010203");
		// Ten records are announced. Three heart rates give 3 of 10 = 30, and three sleep values
		// bring it to 6 of 10 = 60. At 1999 ms after the last record the timeout has not yet run.
		idle(1999);
		assertEquals(Arrays.asList("AA:BB:CC:DD:EE:FF START 0", "AA:BB:CC:DD:EE:FF SYNCING 30",
				"AA:BB:CC:DD:EE:FF SYNCING 60"), events);
		// One more millisecond makes exactly 2000 ms of silence, the point at which END is
		// reported.
		idle(1);
		assertEquals("AA:BB:CC:DD:EE:FF END 100", events.get(3));
		assertEquals(4, events.size());
	}

	@Test
	public void countsCaloriesTwiceOtherRecordsByBytesAndEndsAtTheTotal() {
		manager.onDataReceived(device, info(10), callback, new byte[0]);
		PedometerRunningCalorieData calories = new PedometerRunningCalorieData();
		calories.addCalorie(1f);
		calories.addCalorie(2f);
		// With a total of 10, two calorie values count as 4, giving SYNCING 40.
		manager.onDataReceived(device, calories, callback, new byte[0]);
		// an unknown record counts its bytes but one
		manager.onDataReceived(device, "other", callback, new byte[4]);
		// The four unknown bytes counted 3, so these three heart rates make 4 + 3 + 3 = 10. That
		// is the announced total, so END follows at once without waiting for the timeout.
		manager.onDataReceived(device, heartRates(3), callback, new byte[0]);
		// ended: later records and the cancelled timer report nothing
		manager.onDataReceived(device, heartRates(1), callback, new byte[0]);
		idle(2000);
		// a new round counts from zero again
		manager.onDataReceived(device, info(4), callback, new byte[0]);
		// One of four records is 25 percent, which shows the new info record reset the count.
		manager.onDataReceived(device, heartRates(1), callback, new byte[0]);
		assertEquals(Arrays.asList("AA:BB:CC:DD:EE:FF START 0", "AA:BB:CC:DD:EE:FF SYNCING 40",
				"AA:BB:CC:DD:EE:FF SYNCING 70", "AA:BB:CC:DD:EE:FF END 100", "AA:BB:CC:DD:EE:FF START 0",
				"AA:BB:CC:DD:EE:FF SYNCING 25"), events);
	}

	@Test
	public void eachRecordRearmsTheTimeoutAndStoppingCancelsIt() {
		manager.onDataReceived(device, info(10), callback, new byte[0]);
		idle(1500);
		// Arriving at 1500 ms, this record restarts the two-second wait. At 3000 ms only START and
		// SYNCING 10 are listed, and END needs 500 ms more, 2000 ms after this record.
		manager.onDataReceived(device, heartRates(1), callback, new byte[0]);
		idle(1500);
		assertEquals(2, events.size());
		idle(500);
		assertEquals("AA:BB:CC:DD:EE:FF END 100", events.get(2));

		events.clear();
		manager.onDataReceived(device, info(10), callback, new byte[0]);
		// The address is given without colons, yet the device's pending timeout is still
		// cancelled, so five seconds pass with no END.
		manager.stopHistoryReceive("AABBCCDDEEFF");
		idle(5000);
		assertEquals(Arrays.asList("AA:BB:CC:DD:EE:FF START 0"), events);
	}

	@Test
	public void withoutATotalOnlyFiveSleepsOrHeartRatesStartAndOnlyA5Counts() {
		// A total of 0 opens no round, and four sleep entries are too few to open one.
		manager.onDataReceived(device, info(0), callback, new byte[0]);
		manager.onDataReceived(device, sleeps(4), callback, new byte[0]);
		// A device of protocol A6 reports nothing, even with five heart rates.
		manager.onDataReceived(device("A6"), heartRates(5), callback, new byte[0]);
		idle(2000);
		assertEquals(0, events.size());
		// Five heart rates on the A5 device open a round with START 0. With no total there is no
		// SYNCING, and END comes only from the timeout.
		manager.onDataReceived(device, heartRates(5), callback, new byte[0]);
		idle(2000);
		assertEquals(Arrays.asList("AA:BB:CC:DD:EE:FF START 0", "AA:BB:CC:DD:EE:FF END 100"), events);
	}
}
