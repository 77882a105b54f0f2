/*
 * Runs A6DeviceSession, set up for a data sync, against a simulated A6 scale that indicates its
 * packets on A603 and takes commands on A601 and acknowledgements on A602. The scale is driven by
 * notifications: its login starts the auth exchange, and each command the session writes waits for
 * the scale's ACK. A command left unacknowledged is sent again by a timer on the session's handler
 * looper. Tests check the writes the scale saw, the connect states and packets recorded in events,
 * and the voltage read.
 */
package com.calrovia.ble.connection.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrovia.ble.OnDeviceReadListener;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.config2.GattUuids;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.protocol.handler.ProtocolHandler;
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

@RunWith(RobolectricTestRunner.class)
public class A6DeviceSessionTest {

	private static final String MAC = "00:11:22:33:44:55";
	/**
	 * GATT property flags, equal to Android's PROPERTY_READ, PROPERTY_WRITE and PROPERTY_INDICATE.
	 */
	private static final int READ = 0x02, WRITE = 0x08, INDICATE = 0x20;
	/** The scale indicates its packets here. */
	static final UUID DATA_OUT = BmpDeviceSessionTest.uuid("A603");
	/**
	 * ACK and NAK as packets: the test sends them as the scale's answers and expects them on A602
	 * as the session's own answers.
	 */
	static final String ACK = "000101", NAK = "000102";
	static final String LOGIN = "01081001" + "A1B2C3D4E5F6";

	private final List<String> events = new CopyOnWriteArrayList<String>();
	private SimulatedBleDevice device;
	private A6DeviceSession session;

	/** The A6 scale: its service with the command, ACK, indicate, voltage and feature characteristics, and a firmware revision. */
	static SimulatedBleDevice scale(String mac) {
		// The served voltage 0x0BB8 = 3000 comes back from readDeviceVoltage as 3.0, and "2.0" is
		// served as the firmware revision on the standard 2A26 characteristic.
		return new SimulatedBleDevice(mac)
				.addCharacteristic(GattUuids.DEVICE_SERVICE_UUID_A6, GattUuids.DEVICE_A6_WRITE_DATA_UUID, WRITE, null)
				.addCharacteristic(GattUuids.DEVICE_SERVICE_UUID_A6, GattUuids.DEVICE_A6_WRITE_ACK_UUID, WRITE, null)
				.addCharacteristic(GattUuids.DEVICE_SERVICE_UUID_A6, DATA_OUT, INDICATE, null)
				.addCharacteristic(GattUuids.DEVICE_SERVICE_UUID_A6, GattUuids.DEVICE_A6_INFO_VOLTAGE_CHARACTERISTIC_UUID, READ, new byte[] {0x0B, (byte) 0xB8})
				.addCharacteristic(GattUuids.DEVICE_SERVICE_UUID_A6, GattUuids.DEVICE_A6_INFO_FEATURE_CHARACTERISTIC_UUID, READ, new byte[] {0x03})
				.addCharacteristic(BmpDeviceSessionTest.uuid("180A"), BmpDeviceSessionTest.uuid("2A26"), READ, "2.0".getBytes());
	}

	static LsDeviceInfo info(String mac) {
		LsDeviceInfo info = new LsDeviceInfo();
		info.setMacAddress(mac);
		info.setProtocolType("A6");
		return info;
	}

	@Before
	public void setUp() {
		device = scale(MAC);
		session = new A6DeviceSession(MAC, info(MAC), RuntimeEnvironment.getApplication());
		session.setEventCallback(new BleEventCallback() {
			@Override
			public void onDeviceConnectStateChanged(String mac, DeviceConnectState state, ProtocolHandler handler) {
				events.add(state.name());
			}

			@Override
			public void onPacketReceived(LsDeviceInfo deviceInfo, String hex, PacketProfile profile) {
				events.add(profile + " " + hex);
			}
		});
		// Every test starts connected but unauthenticated, with the session waiting for the
		// scale's login.
		session.connect(MAC, QueueFactory.createDataSyncQueue(session.getDeviceInfo()), DeviceState.SYNCING);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(String hex) {
		device.sendNotification(DATA_OUT, ByteFormatter.hexToBytes(hex));
	}

	private List<String> writes() {
		return BmpDeviceSessionTest.writes(device.getWrites());
	}

	private void idleFor(int seconds) {
		// Retransmit timers run on the session's handler looper, so time is advanced there rather
		// than on the main looper.
		shadowOf(session.handler.getLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private void idle() {
		shadowOf(session.handler.getLooper()).idle();
	}

	@Test
	public void syncsAScaleAndHandsItsMeasurementToTheCaller() {
		send(LOGIN);
		// the device id is the MAC XOR the login key
		assertEquals("a1a3e1e7a1a3", session.getDeviceInfo().getDeviceId());
		String auth = "A601 100A" + "1001" + "01" + "A1B2C3D4E5F6" + "00";
		assertEquals(Arrays.asList("A602 " + ACK, auth), writes());
		// no ACK within 3 s: the auth response goes out again
		idleFor(3);
		assertEquals(Arrays.asList("A602 " + ACK, auth, auth), writes());
		send(ACK);
		// The link is reported only after the auth response is acknowledged.
		assertEquals(Arrays.asList("CONNECTED_SUCCESS"), events);

		// the scale asks for the MTU (flag 1): the answer carries 20, the rest unset
		send("01041002" + "0117");
		send(ACK);
		send(ACK);
		// The request carried 0x17 = 23 and the answer carries 0x14 = 20. The first ACK releases
		// the 1004 frame queued behind the MTU answer, and the second ACK acknowledges that frame.
		assertEquals(Arrays.asList("A602 " + ACK, "A601 1010" + "1002" + "0114" + "000000000000000000000000", "A601 1004" + "10040001"),
				writes().subList(3, 6));

		send("010500C3" + "1A2B3C");
		// The packet reaches the callback only after the session looper runs, and it is
		// acknowledged like every other scale packet.
		idle();
		assertEquals(Arrays.asList("CONNECTED_SUCCESS", "WEIGHT_DATA_C3 1A2B3C"), events);
		assertEquals("A602 " + ACK, writes().get(6));

		session.readDeviceVoltage(new OnDeviceReadListener() {
			@Override
			public void onDeviceVoltageValue(byte[] data, int flag, float voltage) {
				events.add(ByteFormatter.toHexString(data) + " " + flag + " " + voltage);
			}
		});
		idle();
		assertEquals("0BB8 0 3.0", events.get(2));
	}

	@Test
	public void aRefusedOrCorruptPacketIsAnsweredAndNothingConnects() {
		// a login whose checksum is wrong: NAK, no answer
		send("02081001A1B2C3D4E5F6");
		// This second packet draws no write at all, so the NAK for the login stays the only write.
		send("1204" + "00000000");
		assertEquals(Arrays.asList("A602 " + NAK), writes());
		send(LOGIN);
		// the scale refuses the auth response: it is sent again at once, the link is not reported
		send(NAK);
		List<String> sent = writes();
		// The writes are NAK, the ACK of the login, then the auth response twice, the second sent
		// without waiting for any timer.
		assertEquals(sent.get(2), sent.get(3));
		assertEquals(4, sent.size());
		assertEquals(0, events.size());
		// a voltage read before the sync is done fails at once
		session.readDeviceVoltage(new OnDeviceReadListener() {
			@Override
			public void onDeviceVoltageValue(byte[] data, int flag, float voltage) {
				events.add(data + " " + flag + " " + voltage);
			}
		});
		// The listener is called at once with no data, flag -1 and voltage -1.
		assertEquals(Arrays.asList("null -1 -1.0"), events);
	}
}
