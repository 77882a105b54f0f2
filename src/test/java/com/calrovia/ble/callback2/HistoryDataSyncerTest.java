/*
 * Checks the progress HistoryDataSyncer reports while a device's history arrives. A device info
 * record with a total opens a round at 0, and each later record raises the percentage until it
 * ends at 100. If no record arrives for two seconds, an open round ends anyway. The syncer's
 * timeout runs on the main looper, which `idle` moves forward in virtual time.
 */
package com.calrovia.ble.callback2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerHeartRateData;
import com.calrovia.ble.bean.PedometerInfo;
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
public class HistoryDataSyncerTest {

	private final List<String> events = new ArrayList<String>();
	private final ReceiveDataCallback callback = new ReceiveDataCallback() {
		@Override
		public void onHistoryDataNotify(String mac, DataSyncingState state, int progress) {
			events.add(state + " " + progress);
		}

		@Override
		public void onReceivePedometerMeasureData(Object data, PacketProfile profile, String srcData) {
			events.add("data " + profile);
		}
	};
	/**
	 * The syncer posts its timeout to this main-looper handler, so `idle` decides when the timeout
	 * runs.
	 */
	private final HistoryDataSyncer syncer = new HistoryDataSyncer(new Handler(Looper.getMainLooper()));
	private final LsDeviceInfo device = device("A5");

	private static LsDeviceInfo device(String protocol) {
		LsDeviceInfo device = new LsDeviceInfo();
		device.setProtocolType(protocol);
		device.setMacAddress("AA:BB:CC:DD:EE:FF");
		return device;
	}

	private static void idle(long millis) {
		// `idleFor` moves the clock forward and runs every task that falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Parses the packet as the device's data handler does and hands record and bytes on. */
	private void receive(Class type, String hex) {
		HandlerMessage message = new HandlerMessage();
		message.setLsDevice(device);
		message.setData(hex);
		syncer.onReceiveData(device, MessageParser.parseMessage(type, message), callback,
				ByteFormatter.hexStringToBytes(hex));
	}

	/**
	 * The heart rates are 70, 71 and so on; the count decides whether the five-item rule below
	 * starts a round.
	 */
	private static PedometerHeartRateData heartRates(int count) {
		PedometerHeartRateData data = new PedometerHeartRateData();
		for (int i = 0; i < count; i++) {
			data.addHeartRates(70 + i);
		}
		return data;
	}

	private static PedometerInfo info(int records) {
		PedometerInfo info = new PedometerInfo();
		info.setMeasurementDataSize(records);
		return info;
	}

	@Test
	public void reportsStartProgressAndEndThenEndAfterSilence() {
		// device info C8, flag 2: 6 records to come
		String deviceInfo = "C8AABBCCDDEEFF" + "3430354131" + "56312E30" + "48312E30" + "50" + "02" + "00000006";
		receive(PedometerInfo.class, deviceInfo);
		// sport heart rates 73: utc, 0x0C, 5 remaining, 3 rates
		receive(PedometerHeartRateData.class, "73" + "6553F100" + "0C" + "0005" + "484B50");
		// sleep 83: utc, 0x0C, 0 remaining, 3 values
		receive(PedometerSleepData.class, "83" + "6553F100" + "0C" + "0000" + "03" + "010203");
		// With six records announced, the heart-rate packet reports 50 and the sleep packet ends
		// the round at 100.
		assertEquals(Arrays.asList("START 0", "SYNCING 50", "END 100"), events);

		// a new round counts from zero; two seconds without a record end it
		events.clear();
		receive(PedometerInfo.class, deviceInfo);
		receive(PedometerHeartRateData.class, "73" + "6553F100" + "0C" + "0005" + "484B50");
		// At 1999 ms the round is still open; the last millisecond reaches two seconds and ends
		// it.
		idle(1999);
		assertEquals(Arrays.asList("START 0", "SYNCING 50"), events);
		idle(1);
		assertEquals(Arrays.asList("START 0", "SYNCING 50", "END 100"), events);
	}

	@Test
	public void onlyA5OrFiveItemsStartWithoutATotalAndStoppingCancelsTheTimeout() {
		// A total of 0, an A6 device and four heart rates start nothing. Five heart rates on an A5
		// start a round with no total, which the timeout then ends.
		syncer.onReceiveData(device, info(0), callback, new byte[0]);
		syncer.onReceiveData(device("A6"), info(10), callback, new byte[0]);
		syncer.onReceiveData(device, heartRates(4), callback, new byte[0]);
		idle(2000);
		assertEquals(0, events.size());
		syncer.onReceiveData(device, heartRates(5), callback, new byte[0]);
		idle(2000);
		assertEquals(Arrays.asList("START 0", "END 100"), events);

		// a new round before the last one timed out: its two seconds count from its start
		events.clear();
		syncer.onReceiveData(device, info(10), callback, new byte[0]);
		idle(1000);
		// A second round starts 1000 ms in, and its timeout counts from there: 1999 more ms give
		// no END, one more does.
		syncer.onReceiveData(device, info(10), callback, new byte[0]);
		idle(1999);
		assertEquals(Arrays.asList("START 0", "START 0"), events);
		idle(1);
		assertEquals(Arrays.asList("START 0", "START 0", "END 100"), events);

		events.clear();
		syncer.onReceiveData(device, info(10), callback, new byte[0]);
		// The key here is the address without colons; stopping cancels the timeout, so five
		// seconds later only START is there.
		syncer.stopReceiving("AABBCCDDEEFF");
		idle(5000);
		assertEquals(Arrays.asList("START 0"), events);
	}
}
