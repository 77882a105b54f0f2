/*
 * Runs PairingConnection against a SimulatedBleDevice that offers an A3 scale's write and indicate
 * characteristics. It checks the bytes written to 8A81 and the callbacks in order. Each test hands
 * connect a queue of steps from QueueFactory and idles the main looper so the link comes up. It
 * then pushes the device's indications, and the connection answers them with writes. Timers for
 * the user list and for reconnects run on the connection's own handler looper, which the tests
 * advance separately.
 */
package com.calrovia.ble.pairing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.DeviceUserInfo;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.protocol.handler.ProtocolHandler;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;
import com.calrovia.ble.stubs.SimulatedBleDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PairingConnectionTest {

	private static final String MAC = "00:11:22:33:44:77";

	/**
	 * A copy-on-write list is used because callbacks can come from the connection's handler looper
	 * as well as from the main one.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private SimulatedBleDevice device;
	private LsDeviceInfo info;
	private PairingConnection pairing;

	@Before
	public void setUp() {
		// Property 0x08 makes the command characteristic writable, and 0x20 lets the device
		// indicate on the upload characteristic.
		device = new SimulatedBleDevice(MAC)
				.addCharacteristic(BleGattUuids.FAT_SCALE_A3_SERVICE_UUID, BleGattUuids.DOWNLOAD_INFORMATION_OR_COMMAND_CHARACTERISTIC_UUID, 0x08, null)
				.addCharacteristic(BleGattUuids.FAT_SCALE_A3_SERVICE_UUID, BleGattUuids.UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID, 0x20, null);
		info = new LsDeviceInfo();
		info.setMacAddress(MAC);
		info.setDeviceType("02");
		info.setProtocolType("A3");
		pairing = new PairingConnection(MAC, info, RuntimeEnvironment.getApplication());
		pairing.setEventCallback(new BleEventCallback() {
			@Override
			public void onDeviceConnectStateChanged(String mac, DeviceConnectState state, ProtocolHandler handler) {
				events.add(state.name());
			}

			@Override
			public void onDeviceCodeReceived(LsDeviceInfo deviceInfo, int code) {
				events.add("paired " + code);
			}

			@Override
			public void onDeviceListReceived(String mac, List users) {
				List<String> names = new ArrayList<String>();
				for (Object user : users) {
					names.add(((DeviceUserInfo) user).getUserNumber() + " " + ((DeviceUserInfo) user).getUserName());
				}
				events.add("users " + names);
			}

			@Override
			public void onDeviceConfigInfoReceived(String mac, DeviceConfigInfoType type, int result) {
				events.add(type + " " + result);
			}
		});
	}

	/** Connects with the steps; the device then sends its password 01020304. */
	private void connect(Queue steps) {
		pairing.connect(MAC, steps, DeviceState.PAIRING);
		// Idling the main looper lets the simulated connection finish before the password arrives.
		shadowOf(Looper.getMainLooper()).idle();
		push("A001020304");
	}

	private void push(String hex) {
		device.sendNotification(BleGattUuids.UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID, ByteFormatter.hexToBytes(hex));
	}

	/** The writes to 0x8A81 from the index on, as hex. */
	private List<String> writes(int from) {
		List<String> text = new ArrayList<String>();
		for (SimulatedBleDevice.Write write : device.getWrites().subList(from, device.getWrites().size())) {
			// Each write shows as the characteristic's short UUID, a space, and the value in hex.
			text.add(UuidFormatter.toShortString(write.characteristic) + " " + ByteFormatter.toHexString(write.value));
		}
		return text;
	}

	@Test
	public void pairsAnA3ScaleThenSetsItsUnitAndClearsItsRecords() {
		// With room for two users declared, the list is handed on as soon as the second entry
		// arrives, with no 2 s wait.
		info.setMaxUserQuantity(2);
		connect(QueueFactory.createPairingQueue(info));
		// This random number 11223344 is XORed byte by byte with the password 01020304, giving
		// 10203040 in the 20 command.
		push("A111223344");
		// the device's two users: 1 "Ann", 2 "Bob"
		push("8301416E6E");
		push("8302426F62");
		pairing.bindUser(1, "Ann");
		device.dropLink();
		// broadcast ID, password XOR random number, bind user 1 "Ann", user info of user 1, UTC time, disconnect
		List<String> writes = writes(0);
		assertEquals(Arrays.asList("8A81 21" + info.getBroadcastID(), "8A81 2010203040", "8A81 5201416E6E",
				"8A81 510001000000000000000000000000"), writes.subList(0, 4));
		// The time value follows the clock, so only the command byte 02 of that write is compared,
		// then the 22 disconnect.
		assertEquals(Arrays.asList("8A81 02", "8A81 22"), Arrays.asList(writes.get(4).substring(0, 7), writes.get(5)));
		assertEquals("01020304", info.getPassword());
		// The pairing result 0 is reported after DISCONNECTED.
		assertEquals(Arrays.asList("CONNECTED_SUCCESS", "users [1 Ann, 2 Bob]", "DISCONNECTED", "paired 0"), events);

		// the unit kPa, then the records cleared: each command written, its result heard when the device drops the link
		events.clear();
		info.setDeviceUnit("kpa");
		connect(QueueFactory.createDeviceUnitQueue());
		device.dropLink();
		info.setDeviceUnit(null);
		connect(QueueFactory.createDeleteUserQueue());
		device.dropLink();
		// After the six pairing writes come only the unit command 41 and the clear command 40.
		// Each result is reported after its disconnect.
		assertEquals(Arrays.asList("8A81 4101", "8A81 4001"), writes(6));
		assertEquals(Arrays.asList("CONNECTED_SUCCESS", "DISCONNECTED", "UPDATE_DEVICE_UNIT 0",
				"CONNECTED_SUCCESS", "DISCONNECTED", "CLEAR_USER_RECORDS 0"), events);
	}

	@Test
	public void aPasswordOutOfTurnAnInvalidUserOrALostDeviceFailsThePairing() {
		// a device that does not say how many users it holds: its list is handed on 2 s after the last entry
		connect(QueueFactory.createPairingQueue(info));
		push("A111223344");
		push("8303436172");
		// No user count was set, so the one-entry list is reported only after 2 s of the
		// connection's looper.
		shadowOf(pairing.handler.getLooper()).idleFor(Duration.ofSeconds(2));
		// the password again, out of turn: the link is taken down
		push("A001020304");
		assertEquals(Arrays.asList("CONNECTED_SUCCESS", "users [3 Car]", "paired -1", "DISCONNECTED"), events);

		// user number 0 is refused
		events.clear();
		connect(QueueFactory.createPairingQueue(info));
		push("A111223344");
		// User number 0 is refused at once and the pairing fails with -1.
		assertEquals(false, pairing.bindUser(0, "Ann"));
		assertEquals(Arrays.asList("CONNECTED_SUCCESS", "paired -1", "DISCONNECTED"), events);

		// a device lost before its password: connected again 1 s later, five times, then given up
		events.clear();
		pairing.connect(MAC, QueueFactory.createPairingQueue(info), DeviceState.PAIRING);
		shadowOf(Looper.getMainLooper()).idle();
		// Every later connect attempt fails with status 133.
		device.failConnects(133);
		device.dropLink();
		// Six one-second steps cover five retries, each reporting CONNECTED_FAILED, and then the
		// give-up with -1 that leaves the state FREE.
		for (int i = 0; i < 6; i++) {
			shadowOf(pairing.handler.getLooper()).idleFor(Duration.ofSeconds(1));
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList("CONNECTED_SUCCESS", "DISCONNECTED", "CONNECTED_FAILED", "CONNECTED_FAILED", "CONNECTED_FAILED",
				"CONNECTED_FAILED", "CONNECTED_FAILED", "paired -1", "DISCONNECTED"), events);
		assertEquals(DeviceState.FREE, pairing.deviceState);
	}
}
