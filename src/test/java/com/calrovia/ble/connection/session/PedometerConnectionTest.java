/*
 * Drives a PedometerConnection through the caller's sync queue against two simulated bands: an A5
 * band with data, call-service, battery and heart-rate characteristics, and a WECHAT_PEDOMETER
 * band. open builds the connection, wires its callbacks into the shared events list and connects.
 * The band then logs in through A501 notifications, and the connection answers on the A502 write
 * characteristic. Work the connection does on its own looper, such as data confirmations and
 * reads, runs only when idleSession drains that looper. Expected A5 frames carry a
 * ByteFormatter.computeChecksum taken over every byte after the length byte.
 */
package com.calrovia.ble.connection.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.calrovia.ble.OnDeviceReadListener;
import com.calrovia.ble.OnDeviceUpgradeListener;
import com.calrovia.ble.OnSettingListener;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.packet.BaseRequestMessage;
import com.calrovia.ble.packet.SessionInfo;
import com.calrovia.ble.protocol.handler.ProtocolHandler;
import com.calrovia.ble.push.setting.BasePushMessage;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;
import com.calrovia.ble.stubs.SimulatedBleDevice;
import com.google.protobuf.ByteString;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job a: an A5 pedometer synced on the 001 session, with pushes, the voltage and realtime heart rate. */
@RunWith(RobolectricTestRunner.class)
public class PedometerConnectionTest {

	private static final String MAC = "00:11:22:33:44:99";
	/**
	 * These are Android's PROPERTY_READ, PROPERTY_WRITE and PROPERTY_NOTIFY bits.
	 */
	private static final int READ = 0x02, WRITE = 0x08, NOTIFY = 0x10;
	private static final UUID A501 = BmpDeviceSessionTest.uuid("A501");
	private static final UUID ANCS = BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID;
	private static final UUID HEART_RATE = BleGattUuids.STANDARD_HEART_RATE_MEASUREMENT_UUID;
	/** A5 frames: A5, length, sequence, address AA01, data (2 bytes, then the command), CRC-32. */
	private static final String LOGIN = "A5070001AA01000010C9ACFCED";
	/**
	 * Length 0A counts the ten bytes from the sequence 0002 through the data 0000 C7 0A0B0C.
	 * LOGIN's 07 counts 0001 AA01 0000 10 in the same way.
	 */
	private static final String C7_DATA = "A50A0002AA010000C70A0B0C5CC97689";

	private final List<String> events = new CopyOnWriteArrayList<String>();
	private SimulatedBleDevice device;
	private PedometerConnection connection;

	@Before
	public void setUp() {
		// readVoltage later returns this read characteristic's value, and 0x0B54 is 2900.
		open(new SimulatedBleDevice(MAC)
				.addCharacteristic(BleGattUuids.PEDOMETER_SERVICE_UUID_A5, A501, NOTIFY, null)
				.addCharacteristic(BleGattUuids.PEDOMETER_SERVICE_UUID_A5, BleGattUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID, WRITE, null)
				.addCharacteristic(ANCS, BleGattUuids.PEDOMETER_ANCS_WRITE_CHARACTERISTIC_UUID, WRITE, null)
				.addCharacteristic(ANCS, BmpDeviceSessionTest.uuid("FCC2"), NOTIFY, null)
				// the battery: flag 4, 2900 mV
				.addCharacteristic(ANCS, BleGattUuids.PEDOMETER_ANCS_READ_CHARACTERISTIC_UUID, READ, new byte[] {4, 0x0B, 0x54})
				.addCharacteristic(BleGattUuids.STANDARD_HEART_RATE_SERVICE_UUID, HEART_RATE, NOTIFY, null), "A5");
	}

	/** Connects the band as the caller does: the sync queue of its protocol. */
	private void open(SimulatedBleDevice simulated, String protocol) {
		// syncsAWechatPedometer calls open a second time. Replacing the device and clearing the
		// events drops the first band's history.
		device = simulated;
		events.clear();
		LsDeviceInfo info = new LsDeviceInfo();
		info.setMacAddress(simulated.getDevice().getAddress());
		info.setProtocolType(protocol);
		connection = new PedometerConnection(info.getMacAddress(), info, RuntimeEnvironment.getApplication());
		connection.setEventCallback(new BleEventCallback() {
			@Override
			public void onDeviceConnectStateChanged(String mac, DeviceConnectState state, ProtocolHandler handler) {
				events.add(state.name());
			}

			@Override
			public void onCallerServiceStateChanged(String mac, CallerServiceState state) {
				events.add("caller " + state);
			}

			@Override
			public void onPacketReceived(LsDeviceInfo deviceInfo, String data, PacketProfile profile) {
				events.add("data " + profile + " " + data);
			}

			@Override
			public void onCharacteristicChanged(LsDeviceInfo deviceInfo, String data, UUID service, UUID characteristic) {
				events.add("heart rate " + data);
			}
		});
		connection.setPushCallback(new BleEventCallback() {
			@Override
			public void onRawDataReceived(String mac, byte[] data, UUID service, UUID characteristic, String sequence) {
				events.add("pushed " + ByteFormatter.toHexString(data));
			}

			@Override
			public void onPacketProfileReceived(String mac, PacketProfile profile, int code) {
				events.add("refused " + profile + " " + code);
			}
		});
		// The main-looper idle below runs the queued GATT work, including the notification
		// switches.
		connection.connectDevice(device.getDevice(), QueueFactory.createDataSyncQueue(info), false, DeviceState.SYNCING);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> writes() {
		return BmpDeviceSessionTest.writes(device.getWrites());
	}

	/**
	 * Turns hex text into the push's raw data.
	 */
	private static BasePushMessage push(PacketProfile profile, String hex) {
		BasePushMessage push = new BasePushMessage();
		push.setPushType(profile);
		push.setPushData(ByteFormatter.hexToBytes(hex));
		return push;
	}

	private void idleSession() {
		shadowOf(connection.handler.getLooper()).idle();
	}

	@Test
	public void syncsAnA5PedometerPushesToItAndReadsItsVoltageAndHeartRate() {
		// the data notifications are switched off and on again; then the band logs in
		device.sendNotification(A501, ByteFormatter.hexToBytes(LOGIN));
		// 0000 turns notifications off and 0100 turns them on, the standard client configuration
		// values.
		assertEquals(Arrays.asList("A501 0000", "A501 0100", "FCC2 0100"), BmpDeviceSessionTest.writes(device.getDescriptorWrites()));
		// The answer reuses the login's sequence 0001. Its body 0001 AA01 1001AA01 is 8 bytes,
		// which gives the length 08.
		assertEquals(Arrays.asList("A502 A5080001AA011001AA01348696B8"), writes());
		// CONNECTED_SUCCESS comes only after the login, later than caller AVAILABLE.
		assertEquals(Arrays.asList("CONNECTING", "caller AVAILABLE", "CONNECTED_SUCCESS"), events);

		// a C7 data packet: confirmed (C7 01), then handed to the caller
		device.sendNotification(A501, ByteFormatter.hexToBytes(C7_DATA));
		idleSession();
		// The confirmation keeps sequence 0002. Its body 0002 AA01 C701 is 6 bytes, which gives
		// the length 06.
		assertEquals("A502 A5060002AA01C7011BAA108A", writes().get(1));
		// The caller gets only the command and what follows it (C70A0B0C), without the header, the
		// two data bytes before C7, or the CRC.
		assertEquals("data PEDOMETER_DATA_C7 C70A0B0C", events.get(3));

		// an alarm clock and a call reminder, framed with sequence 8000, then an ANCS message as it is
		connection.onPushMessage(push(PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER, "60010730"));
		connection.onPushMessage(push(PacketProfile.PUSH_CALLS_TO_REMIND_TO_PEDOMETER, "6201"));
		connection.onPushMessage(push(PacketProfile.PUSH_ANCS_MESSAGE, "0104"));
		// The alarm body 8000AA0160010730 is 8 bytes (length 08) and the reminder body is 6 bytes
		// (length 06). The PUSH_ANCS_MESSAGE push is written to FCC1 without framing.
		assertEquals(Arrays.asList("A502 A5088000AA0160010730E0827AD4", "A502 A5068000AA016201" + ByteFormatter.computeChecksum("8000AA016201"),
				"FCC1 0104"), writes().subList(2, 5));
		// Each framed push is reported through onRawDataReceived with exactly the bytes that were
		// written.
		assertEquals(Arrays.asList("pushed A5088000AA0160010730E0827AD4", "pushed A5068000AA016201" + ByteFormatter.computeChecksum("8000AA016201")),
				events.subList(4, 6));

		// the voltage: 2.9 V, flag 4 (no percentage of the band's own): 90 % of the 2.0-3.0 V range
		final List<String> read = new CopyOnWriteArrayList<String>();
		// Only the four-argument overload records anything, so the single entry shows that
		// overload was the one called.
		connection.readVoltage(new OnDeviceReadListener() {
			@Override
			public void onDeviceVoltageValue(byte[] data, int flag, float voltage) {
			}

			@Override
			public void onDeviceVoltageValue(byte[] data, int flag, float voltage, int percent) {
				read.add(ByteFormatter.toHexString(data) + " " + flag + " " + voltage + " " + percent);
			}
		});
		// The read completes only once the session looper runs.
		idleSession();
		assertEquals(Arrays.asList("040B54 4 2.9 90"), read);

		// realtime heart rate on, a rate, then off
		OnSettingListener setting = new OnSettingListener() {
			@Override
			public void onSuccess(String mac) {
				events.add("setting done");
			}

			@Override
			public void onFailure(int code) {
				events.add("setting failed " + code);
			}
		};
		// the band answers writes later, as a radio does: each request waits behind an ANCS message
		events.clear();
		// With answerWrites(false), writes stay unanswered until acknowledgeWrites is called, so
		// each heart-rate request queues behind the unanswered push written just before it.
		device.answerWrites(false);
		connection.onPushMessage(push(PacketProfile.PUSH_ANCS_MESSAGE, "0105"));
		connection.syncRealtimeHeartRate(true, setting);
		// Acknowledging releases the waiting writes, so the descriptor write runs and onSuccess
		// follows.
		device.acknowledgeWrites();
		device.sendNotification(HEART_RATE, new byte[] {0x00, 0x48});
		connection.onPushMessage(push(PacketProfile.PUSH_ANCS_MESSAGE, "0106"));
		connection.syncRealtimeHeartRate(false, setting);
		device.acknowledgeWrites();
		device.sendNotification(HEART_RATE, new byte[] {0x00, 0x49});
		// After the switch-off, the 0x49 notification is not reported.
		assertEquals(Arrays.asList("setting done", "heart rate 0048", "setting done"), events);
		List<String> descriptors = BmpDeviceSessionTest.writes(device.getDescriptorWrites());
		// Indices 3 and 4 follow the three descriptor writes made at connect. 2A37 is the
		// heart-rate measurement characteristic.
		assertEquals(Arrays.asList("2A37 0100", "2A37 0000"), descriptors.subList(3, 5));
	}

	/** An A5 frame from the band at AA01, its CRC broken when asked. */
	private static String frame(String sequence, String data, boolean good) {
		// For example, frame("0001", "000010", true) has the body 0001AA01000010, which is 14 hex
		// digits or 7 bytes, so it starts "A507" like LOGIN.
		String body = sequence + "AA01" + data;
		return String.format("A5%02X", body.length() / 2) + body + (good ? ByteFormatter.computeChecksum(body) : "00000000");
	}

	@Test
	public void nothingIsDoneForTheCallerBeforeTheLoginAndBrokenFramesAreRefused() {
		// Before the login, every request below is refused at once with code 7, and the voltage
		// listener gets null, -1 and -1.0.
		connection.onPushMessage(push(PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER, "60010730"));
		connection.readVoltage(new OnDeviceReadListener() {
			@Override
			public void onDeviceVoltageValue(byte[] data, int flag, float voltage) {
				events.add("voltage " + data + " " + flag + " " + voltage);
			}
		});
		connection.syncRealtimeHeartRate(true, new OnSettingListener() {
			@Override
			public void onSuccess(String mac) {
			}

			@Override
			public void onFailure(int code) {
				events.add("heart rate failed " + code);
			}
		});
		connection.startUpgrade(new File("MODL_4.hex"), new OnDeviceUpgradeListener() {
			@Override
			public void onDeviceUpdradeStateChange(String mac, DeviceUpgradeStatus status, int code) {
				events.add(status + " " + code);
			}

			@Override
			public void onDeviceUpgradeProcess(int percent) {
			}
		});
		assertEquals(Arrays.asList("CONNECTING", "caller AVAILABLE", "refused PUSH_ALARM_CLOCK_TO_PEDOMETER 7", "voltage null -1 -1.0",
				"heart rate failed 7", "UPGRADE_FAILURE 7"), events);

		// a login with a broken CRC is answered "00" (refused), and the link is not taken
		device.sendNotification(A501, ByteFormatter.hexToBytes(frame("0001", "000010", false)));
		// The refusal reuses sequence 0001, and no connect event follows it.
		assertEquals(Arrays.asList("A502 " + frame("0001", "10000001", true)), writes());
		// The same login with a good CRC then connects.
		device.sendNotification(A501, ByteFormatter.hexToBytes(LOGIN));
		assertEquals("CONNECTED_SUCCESS", events.get(events.size() - 1));
		// a data packet with a broken CRC is answered C7 00 and not handed on
		device.sendNotification(A501, ByteFormatter.hexToBytes(frame("0002", "0000C70A0B0C", false)));
		idleSession();
		// Index 2 follows the refusal and the login answer.
		assertEquals("A502 " + frame("0002", "C700", true), writes().get(2));
		// No data event is added for the broken packet.
		assertEquals("CONNECTED_SUCCESS", events.get(events.size() - 1));
	}

	@Test
	public void syncsAWechatPedometer() {
		// 0x20 is Android's PROPERTY_INDICATE bit. open clears the A5 band's events.
		open(new SimulatedBleDevice("00:11:22:33:44:9A")
				.addCharacteristic(BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT, BleGattUuids.PEDOMETER_WECHAT_INDICATE_CHARACTERISTIC_UUID, 0x20, null)
				.addCharacteristic(BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT, BleGattUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID, WRITE, null),
				"WECHAT_PEDOMETER");
		// WeChat packets: FE 01, length, command id, sequence, then a request whose data is "C7000102"
		byte[] request = BaseRequestMessage.newBuilder().setBaseRequest(SessionInfo.getBaseRequest())
				.setData(ByteString.copyFromUtf8("C7000102")).setType(1).build().toByteArray();
		for (String packet : Arrays.asList("FE01000827110001", "FE01000827130002",
				String.format("FE01%04X27120003", request.length + 8) + ByteFormatter.toHexString(request))) {
			device.sendNotification(BleGattUuids.PEDOMETER_WECHAT_INDICATE_CHARACTERISTIC_UUID, ByteFormatter.hexToBytes(packet));
		}
		// 0200 turns indications on in the standard client configuration descriptor.
		assertEquals(Arrays.asList("FEC8 0000", "FEC8 0200"), BmpDeviceSessionTest.writes(device.getDescriptorWrites()));
		assertEquals("FEC7 FE01000F4E2100010A020801120130", writes().get(0));
		// This band has no call service, so no caller event appears. The data event carries the
		// request's data text.
		assertEquals(Arrays.asList("CONNECTING", "CONNECTED_SUCCESS", "data PEDOMETER_DATA_C7 C7000102"), events);
	}
}
