/*
 * Runs BmpDeviceSession, set up for a data sync, against a simulated blood pressure monitor. The
 * monitor offers the standard blood pressure, battery, current time and device information
 * services, plus a custom service for measurement intervals, deletes and error records. Connect
 * states and the profiles of handled push messages go to events, and the parsed objects handed to
 * onDeviceDataReceived go to data. Pushed settings are written to the custom characteristics one
 * at a time, each waiting for the previous write to be answered. Link loss, failed connects and
 * unanswered writes are driven through the simulated device and the session's handler looper.
 */
package com.calrovia.ble.connection.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.calrovia.ble.bean.BloodPressureData;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.bmp.BMPErrorData;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.device.BatteryUuids;
import com.calrovia.ble.device.BloodPressureUuids;
import com.calrovia.ble.device.CurrentTimeUuids;
import com.calrovia.ble.protocol.handler.ProtocolHandler;
import com.calrovia.ble.push.setting.BasePushMessage;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;
import com.calrovia.ble.stubs.SimulatedBleDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BmpDeviceSessionTest {

	private static final String MAC = "00:11:22:33:44:66";
	/**
	 * GATT property flags, equal to Android's PROPERTY_READ, PROPERTY_WRITE, PROPERTY_NOTIFY and
	 * PROPERTY_INDICATE.
	 */
	private static final int READ = 0x02, WRITE = 0x08, NOTIFY = 0x10, INDICATE = 0x20;
	/** Naps of 3600 s from 13:00, nights of 28800 s from 22:30, every 60 / 30 min, display on, auto send. */
	private static final String INTERVAL = "100E0D00807016" + "1E3C1E0301";

	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final List<Object> data = new CopyOnWriteArrayList<Object>();
	private SimulatedBleDevice device;
	private BmpDeviceSession session;

	@Before
	public void setUp() {
		device = new SimulatedBleDevice(MAC)
				.addCharacteristic(BloodPressureUuids.SERVICE, BloodPressureUuids.MEASUREMENT, INDICATE, null)
				.addCharacteristic(BloodPressureUuids.SERVICE, BloodPressureUuids.CUFF, NOTIFY, null)
				.addCharacteristic(BloodPressureUuids.SERVICE, BloodPressureUuids.FEATURE, READ, new byte[] {0x21, 0x00})
				.addCharacteristic(BatteryUuids.SERVICE, BatteryUuids.BATTERY_LEVEL, READ, new byte[] {0x5A})
				.addCharacteristic(CurrentTimeUuids.SERVICE, CurrentTimeUuids.CURRENT_TIME, READ | WRITE, null)
				.addCharacteristic(uuid("180A"), uuid("2A26"), READ, "1.2".getBytes())
				.addCharacteristic(BloodPressureUuids.BMPCustomService, BloodPressureUuids.BMPMeasurementTimeInterval, READ | WRITE,
						ByteFormatter.hexToBytes(INTERVAL))
				.addCharacteristic(BloodPressureUuids.BMPCustomService, BloodPressureUuids.BMPMeasurementDelete, WRITE, null)
				.addCharacteristic(BloodPressureUuids.BMPCustomService, BloodPressureUuids.BMPMeasurementErrorData, NOTIFY, null);
		LsDeviceInfo info = new LsDeviceInfo();
		info.setMacAddress(MAC);
		info.setProtocolType("STANDARD");
		info.setBroadcastID("A1B2C3D4");
		session = new BmpDeviceSession(MAC, info, RuntimeEnvironment.getApplication());
		session.setEventCallback(new BleEventCallback() {
			@Override
			public void onDeviceConnectStateChanged(String mac, DeviceConnectState state, ProtocolHandler handler) {
				events.add(state.name());
			}

			@Override
			public void onDeviceDataReceived(LsDeviceInfo deviceInfo, Object value) {
				data.add(value);
			}

			@Override
			public void onProtocolBound(LsDeviceInfo deviceInfo, ProtocolHandler handler) {
				// In these tests onProtocolBound arrives only once the session stops reconnecting,
				// so it is logged as "given up".
				events.add("given up");
			}
		});
		session.setPushCallback(new BleEventCallback() {
			@Override
			public void onPacketProfileChanged(String mac, PacketProfile profile) {
				// Each push message the session handles has its profile logged here.
				events.add(profile.name());
			}
		});
	}

	static UUID uuid(String shortName) {
		// Puts a 16-bit Bluetooth SIG number onto the Bluetooth base UUID, for example 180A for
		// the Device Information service and 2A26 for its firmware revision string.
		return UUID.fromString("0000" + shortName + "-0000-1000-8000-00805f9b34fb");
	}

	/** What the device received, "2A35 0200" a write. */
	static List<String> writes(List<SimulatedBleDevice.Write> writes) {
		// Also used by A6DeviceSessionTest; each entry is the characteristic's short form, a
		// space, then the value in hex.
		List<String> text = new ArrayList<String>();
		for (SimulatedBleDevice.Write write : writes) {
			text.add(UuidFormatter.toShortString(write.characteristic) + " " + ByteFormatter.toHexString(write.value));
		}
		return text;
	}

	private void connect() {
		// Uses the data-sync queue for a STANDARD device. The main looper is idled so the link
		// comes up and its setup runs before the test continues.
		session.connect(MAC, QueueFactory.createDataSyncQueue(session.getDeviceInfo()), DeviceState.SYNCING);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static BasePushMessage push(PacketProfile type, byte[] value) {
		BasePushMessage message = new BasePushMessage();
		message.setPushType(type);
		message.setPushData(value);
		return message;
	}

	private List<BluetoothGatt> gatts() {
		return shadowOf(device.getDevice()).getBluetoothGatts();
	}

	@Test
	public void measuresAndHandsTheRecordsToTheCaller() {
		connect();
		assertEquals(Arrays.asList("CONNECTED_SUCCESS"), events);
		assertEquals("1.2", session.getDeviceInfo().getFirmwareVersion());
		// the time is set, then the measurement and cuff characteristics indicate / notify
		assertEquals("2A2B", writes(device.getWrites()).get(0).substring(0, 4));
		// 2A2B is the standard Current Time characteristic, whose value is ten bytes long.
		assertEquals(10, device.getWrites().get(0).value.length);
		// 0200 turns on indications for the measurement and 0100 turns on notifications for the
		// cuff; these are the standard client configuration values.
		assertEquals(Arrays.asList("2A35 0200", "2A36 0100"), writes(device.getDescriptorWrites()));

		// 122/79/92 kPa, pulse 72, user 3
		device.sendNotification(BloodPressureUuids.MEASUREMENT, ByteFormatter.hexToBytes("0F7A004F005C00" + "E8070305081E00" + "4800" + "03"));
		BloodPressureData bp = (BloodPressureData) data.get(0);
		// The battery 90 is the 0x5A read from the battery level characteristic, and the broadcast
		// ID comes from the device info rather than from the packet.
		assertEquals(Arrays.asList(122, 79, 72, 90), Arrays.asList(bp.getSystolic(), bp.getDiastolic(), bp.getPulseRate(), bp.getBattery()));
		assertEquals("A1B2C3D4", bp.getBroadcastId());

		// With no data, the push reads the interval characteristic. The parsed result goes to data
		// and the profile goes to events.
		session.onPushMessage(push(PacketProfile.BMP_READ_MEASUREMENT_INTERVAL, null));
		assertEquals("MeasurementTimeInterval [napDuration=3600, napStartHour=13, napStartMin=0, nightDuration=28800, nightStartHour=22,"
				+ " nightStartMinute=30, nightIntervalMin=60, dayIntervalMin=30, displayState=TurnOn, autoSendData=true]", data.get(1).toString());
		session.onPushMessage(push(PacketProfile.BMP_PUSH_MEASUREMENT_TIME_INTERVAL, ByteFormatter.hexToBytes("100E0D00807016" + "1E3C0F0001")));
		// The pushed bytes go to 8A01 unchanged.
		assertEquals("8A01 100E0D008070161E3C0F0001", writes(device.getWrites()).get(1));

		// error 5 at 2024-03-05 08:30:00, time valid
		device.sendNotification(BloodPressureUuids.BMPMeasurementErrorData, ByteFormatter.hexToBytes("0500" + "E8070305081E00" + "01"));
		BMPErrorData error = (BMPErrorData) data.get(2);
		assertEquals(Arrays.asList(5, "2024-03-05 08:30:00", true), Arrays.<Object>asList(error.getCode(), error.getTimestamp(), error.isTimeValid()));
		// Measurements and error records produce no event; only the two handled pushes are logged.
		assertEquals(Arrays.asList("CONNECTED_SUCCESS", "BMP_READ_MEASUREMENT_INTERVAL", "BMP_PUSH_MEASUREMENT_TIME_INTERVAL"), events);
	}

	@Test
	public void aDisconnectAskedForClosesTheLinkAndIsReported() {
		connect();
		session.disconnect();
		// Reported at once, with the link already closed, and no looper run is needed.
		assertEquals(Arrays.asList("CONNECTED_SUCCESS", "DISCONNECTED"), events);
		assertTrue(shadowOf(gatts().get(0)).isClosed());
		// nothing connects again
		shadowOf(session.handler.getLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, gatts().size());
	}

	@Test
	public void aLostLinkIsConnectedAgainTwiceThenGivenUp() {
		connect();
		// Each of the first two drops is followed by a reconnect within five seconds, shown by the
		// CONNECTED_SUCCESS after each DISCONNECTED.
		for (int drop = 1; drop <= 2; drop++) {
			device.dropLink();
			shadowOf(session.handler.getLooper()).idleFor(Duration.ofSeconds(5));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The third drop is not retried: "given up" follows its DISCONNECTED, and the third and
		// last link is closed.
		device.dropLink();
		assertEquals(Arrays.asList("CONNECTED_SUCCESS", "DISCONNECTED", "CONNECTED_SUCCESS", "DISCONNECTED", "CONNECTED_SUCCESS",
				"DISCONNECTED", "given up"), events);
		assertEquals(3, gatts().size());
		assertTrue(shadowOf(gatts().get(2)).isClosed());
	}

	@Test
	public void anUnansweredWriteIsSentOnceMoreThenGivenUpAndTheNextOneGoesOut() {
		connect();
		device.answerWrites(false);
		// Only the delete write goes out, and the interval write waits until the delete is
		// answered.
		session.onPushMessage(push(PacketProfile.BMP_PUSH_MEASUREMENT_DELETE, new byte[] {0x01}));
		session.onPushMessage(push(PacketProfile.BMP_PUSH_MEASUREMENT_TIME_INTERVAL, ByteFormatter.hexToBytes(INTERVAL)));
		List<String> sent = writes(device.getWrites());
		assertEquals(Arrays.asList("8A03 01"), sent.subList(1, sent.size()));
		shadowOf(session.handler.getLooper()).idleFor(Duration.ofSeconds(15));
		// The first 15 s resend the delete once. After the next 15 s the delete is dropped and the
		// queued interval write goes out, with no event either way.
		shadowOf(session.handler.getLooper()).idleFor(Duration.ofSeconds(15));
		sent = writes(device.getWrites());
		assertEquals(Arrays.asList("8A03 01", "8A03 01", "8A01 " + INTERVAL), sent.subList(1, sent.size()));
		assertEquals(Arrays.asList("CONNECTED_SUCCESS"), events);
	}

	@Test
	public void aConnectThatFailsIsTriedAgainAfterTheConnectTimeout() {
		device.failConnects(133);
		// The first attempt fails with status 133 and nothing is reported.
		connect();
		// the failure at the connect step is not the caller's business
		assertEquals(0, events.size());
		device.failConnects(0);
		// Connects succeed again. After the 120 s and 5 s advances a second link is open, the
		// first is closed, and the reconnect count is 1.
		shadowOf(session.handler.getLooper()).idleFor(Duration.ofSeconds(120));
		shadowOf(session.handler.getLooper()).idleFor(Duration.ofSeconds(5));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, gatts().size());
		assertTrue(shadowOf(gatts().get(0)).isClosed());
		assertEquals(Arrays.asList("CONNECTED_SUCCESS"), events);
		assertEquals(1, session.getReconnectCount());
	}
}
