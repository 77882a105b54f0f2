/*
 * Drives a CallWorker against a simulated band that has the call service's write characteristic
 * (FCC1) and notify characteristic (FCC2). setUp connects the worker and idles the main looper, so
 * each test starts with the connection callbacks already recorded in the shared events list.
 * Pushes go in through onPushMessage and are checked as characteristic writes read back from the
 * simulated device. Band notifications go in through sendNotification and are checked as callback
 * events. The delayed push report and the reconnect depend on time, so the tests drive them by
 * advancing the worker's own looper by a set duration.
 */
package com.calrovia.ble.connection.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.calrovia.ble.bean.AppMessage;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PhoneStateMessage;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PhoneState;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.protocol.handler.ProtocolHandler;
import com.calrovia.ble.push.setting.BasePushMessage;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.stubs.SimulatedBleDevice;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job b: call and app-message reminders over a pedometer's call service (FCC0). */
@RunWith(RobolectricTestRunner.class)
public class CallWorkerTest {

	private static final String MAC = "00:11:22:33:44:88";
	private static final UUID ANCS = BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID;
	private static final UUID ANCS_WRITE = BleGattUuids.PEDOMETER_ANCS_WRITE_CHARACTERISTIC_UUID;
	/** The call service's notifying characteristic: the SDK names none, the device has this one. */
	private static final UUID ANCS_NOTIFY = BmpDeviceSessionTest.uuid("FCC2");

	/**
	 * Each callback appends one short string here in arrival order, so a test can check a whole
	 * sequence with a single equals.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private SimulatedBleDevice device;
	private CallWorker worker;

	@Before
	public void setUp() {
		// a call pedometer: the WeChat service beside the call service
		device = new SimulatedBleDevice(MAC)
				.addCharacteristic(BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT, BleGattUuids.PEDOMETER_WECHAT_INDICATE_CHARACTERISTIC_UUID,
						BluetoothGattCharacteristic.PROPERTY_INDICATE, null)
				.addCharacteristic(ANCS, ANCS_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, null)
				.addCharacteristic(ANCS, ANCS_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
		LsDeviceInfo info = new LsDeviceInfo();
		info.setMacAddress(MAC);
		info.setProtocolType("WECHAT_CALL_PEDOMETER");
		worker = new CallWorker(MAC, info, RuntimeEnvironment.getApplication());
		// Connect states are recorded by name, and the worker's protocol state as "worker true" or
		// "worker false".
		worker.setEventCallback(new BleEventCallback() {
			@Override
			public void onDeviceConnectStateChanged(String mac, DeviceConnectState state, ProtocolHandler handler) {
				events.add(state.name());
			}

			@Override
			public void onCallerServiceStateChanged(String mac, CallerServiceState state) {
				events.add("caller " + state);
			}

			@Override
			public void onProtocolStateChanged(ProtocolHandler handler, boolean enabled) {
				events.add("worker " + enabled);
			}
		});
		// Push outcomes are recorded apart from connection events: a reported push, a refused push
		// with its code, and an app message with its app id and write flag.
		worker.setPushCallback(new BleEventCallback() {
			@Override
			public void onPacketProfileChanged(String mac, PacketProfile profile) {
				events.add("pushed " + profile);
			}

			@Override
			public void onPacketProfileReceived(String mac, PacketProfile profile, int code) {
				events.add("refused " + profile + " " + code);
			}

			@Override
			public void onAppMessageReceived(String mac, AppMessage message) {
				events.add("app message " + message.getAppId() + " " + message.isWriteSuccess());
			}
		});
		// Idling the main looper below delivers the work queued by connect, so the first test can
		// expect CONNECTED_SUCCESS and caller AVAILABLE without idling again.
		worker.connect(MAC, QueueFactory.createDataSyncQueue(info), DeviceState.SYNCING);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Both the state and the number may be null, as the stopped-call test passes them.
	 */
	private static BasePushMessage call(PhoneState state, String number) {
		PhoneStateMessage message = new PhoneStateMessage();
		message.setPhoneState(state);
		message.setCallNumber(number);
		BasePushMessage push = new BasePushMessage();
		push.setPushType(PacketProfile.PUSH_CALL_MESSAGE);
		push.setPhoneStateMessage(message);
		return push;
	}

	/**
	 * Formats each write as "short-uuid hex", for example "FCC1 010F...".
	 */
	private List<String> writes() {
		return BmpDeviceSessionTest.writes(device.getWrites());
	}

	@Test
	public void pushesARingingCallAnswersTheBandAndPassesItsAppMessageOn() {
		assertEquals(Arrays.asList("CONNECTED_SUCCESS", "caller AVAILABLE"), events);
		// 0100 is the standard client configuration value that turns notifications on.
		assertEquals(Arrays.asList("FCC2 0100"), BmpDeviceSessionTest.writes(device.getDescriptorWrites()));

		// ringing, 13800138000: write 1 of [01 call, 01 ringing, 11 digits, the digits, 03], 15 bytes
		worker.onPushMessage(call(PhoneState.RINGING, "13800138000"));
		// 0F (15) counts the bytes after it: 01 01 0B, the eleven digits and 03. 0B is 11 digits,
		// and each digit is sent as its ASCII code, so '1' is 31 and '8' is 38.
		assertEquals(Arrays.asList("FCC1 010F" + "01010B" + "3133383030313338303030" + "03"), writes());
		// The pushed event is posted on the worker's looper, so it only arrives once that looper
		// advances. Index 2 follows the two events from setUp.
		shadowOf(worker.handler.getLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("pushed PUSH_CALL_MESSAGE", events.get(2));

		// the band asks for a message's content (A1): it is written back to it
		device.getWrites().clear();
		byte[] request = ByteFormatter.hexToBytes("0116A1000102030405060708090A0B0C0D0E0F10111213");
		device.sendNotification(ANCS_NOTIFY, request);
		// The request comes back unchanged, split into a 20-byte write and a 3-byte write.
		assertEquals(Arrays.asList("FCC1 0116A1000102030405060708090A0B0C0D0E0F10", "FCC1 111213"), writes());

		// an app message from the band (04): app 5, written, its checksum over bytes 2..8
		device.sendNotification(ANCS_NOTIFY, ByteFormatter.hexToBytes("010904000000000501000A"));
		// Bytes 2..8 are 04 00 00 00 00 05 01, which add up to 0A, the final byte.
		assertEquals("app message 5 true", events.get(events.size() - 1));
	}

	@Test
	public void aCallThatStopsRingingEndsTheReminderAndPushesNeedTheLinkAndTheirProtocol() {
		// Clearing the setUp events makes index 0 the refusal below.
		events.clear();
		worker.onPushMessage(call(null, null));
		// The null state still yields one FCC1 write, whose 04 counts the four bytes after it.
		assertEquals(Arrays.asList("FCC1 010401020003"), writes());
		BasePushMessage mood = new BasePushMessage();
		mood.setPushType(PacketProfile.PUSH_MOOD_RECORD);
		worker.onPushMessage(mood);
		assertEquals("refused PUSH_MOOD_RECORD 8", events.get(0));

		// The main looper must run before the next push, so that caller UNAVAILABLE and
		// DISCONNECTED are recorded first.
		device.dropLink();
		shadowOf(Looper.getMainLooper()).idle();
		worker.onPushMessage(call(PhoneState.RINGING, "1"));
		// Once the link is down, the call push is refused with code 7 and nothing is written. The
		// only write is still the stopped-call frame.
		assertEquals(Arrays.asList("refused PUSH_MOOD_RECORD 8", "caller UNAVAILABLE", "DISCONNECTED", "refused PUSH_CALL_MESSAGE 7"), events);
		assertEquals(1, writes().size());
	}

	@Test
	public void aLostLinkIsTriedAgainAfterFiveSecondsAndAFailedTryGivesTheWorkerUp() {
		device.failConnects(133);
		device.dropLink();
		shadowOf(Looper.getMainLooper()).idle();
		// The retry runs five seconds after the drop, on the worker's looper, and the next
		// main-looper idle delivers its failure.
		shadowOf(worker.handler.getLooper()).idleFor(Duration.ofSeconds(5));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, worker.getReconnectCount());
		// The failed try adds a second caller UNAVAILABLE and "worker false" but no second
		// DISCONNECTED, and two more minutes add nothing.
		shadowOf(worker.handler.getLooper()).idleFor(Duration.ofSeconds(120));
		assertEquals(Arrays.asList("CONNECTED_SUCCESS", "caller AVAILABLE", "caller UNAVAILABLE", "DISCONNECTED", "caller UNAVAILABLE",
				"worker false"), events);
	}
}
