/*
 * Runs WifiDeviceConnection against a simulated A3 scale that offers an indicate characteristic
 * for answers and a write characteristic for the Wi-Fi frames. Each test connects with a Wi-Fi
 * queue, then pushes answers or breaks the link. It then checks the writes the device saw, the
 * connect-state and config-result callbacks recorded in events, and how many GATT links were
 * opened. Timers for write timeouts and reconnects run on the connection's own handler thread, so
 * tests advance that looper, while link callbacks need the main looper idled.
 */
package com.calrovia.ble.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Looper;

import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceConfigState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.device.DeviceCallback;
import com.calrovia.ble.gatt.DeviceWorker;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;
import com.calrovia.ble.stubs.SimulatedBleDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WifiDeviceConnectionTest {

	private static final String MAC = "00:11:22:33:44:55";
	/** The A3 fat scale service: 0x8A82 indicates the answers, 0x8AB1 takes the Wi-Fi frames. */
	private static final UUID SERVICE = BleGattUuids.FAT_SCALE_A3_SERVICE_UUID;
	private static final UUID ANSWER = BleGattUuids.UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID;
	/**
	 * Written as the characteristic, then the frame. The SSID frame is type 01, length 07 for the
	 * seven characters of HomeNet, then their bytes; the password frame is type 02, length 08,
	 * then "12345678".
	 */
	private static final String SSID_FRAME = "8AB1 0107486F6D654E6574";
	private static final String PASSWORD_FRAME = "8AB1 02083132333435363738";

	private final List<String> events = new CopyOnWriteArrayList<String>();
	private SimulatedBleDevice device;
	private WifiDeviceConnection connection;
	/**
	 * The looper of the connection's handler thread, kept so that tests can advance its timers.
	 */
	private Looper worker;

	@Before
	public void setUp() {
		device = new SimulatedBleDevice(MAC)
				.addCharacteristic(SERVICE, ANSWER, BluetoothGattCharacteristic.PROPERTY_INDICATE, null)
				.addCharacteristic(SERVICE, BleGattUuids.WRITE_WIFI_SSID_PASSWORD, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
		LsDeviceInfo info = new LsDeviceInfo();
		info.setMacAddress(MAC);
		connection = new WifiDeviceConnection(MAC, info, RuntimeEnvironment.getApplication());
		// Only the two callbacks the tests check are recorded: the colon-free MAC with the state,
		// and the config state with its error code.
		connection.setDeviceCallback(new DeviceCallback() {
			@Override
			public void onConnectStateChanged(String mac, DeviceConnectState state, DeviceWorker w) {
				events.add(mac + " " + state);
			}

			@Override
			public void onConfigResult(LsDeviceInfo deviceInfo, DeviceConfigState state, int errorCode) {
				events.add(state + " " + errorCode);
			}
		});
		connection.setWifiSsid("HomeNet");
		connection.setWifiPassword("12345678");
		worker = connection.handlerThread.getLooper();
	}

	/** What the device received, "8AB1 0107..." a write. */
	private List<String> writes(List<SimulatedBleDevice.Write> writes) {
		List<String> text = new ArrayList<String>();
		for (SimulatedBleDevice.Write write : writes) {
			text.add(UuidFormatter.toShortString(write.characteristic) + " " + ByteFormatter.toHexString(write.value));
		}
		return text;
	}

	private BluetoothGatt lastGatt() {
		List<BluetoothGatt> gatts = shadowOf(device.getDevice()).getBluetoothGatts();
		// Every connect attempt opens a new BluetoothGatt, so the last one is the current link and
		// the list size counts the attempts.
		return gatts.get(gatts.size() - 1);
	}

	private void connect() {
		// The queue carries the same network as the SSID and password set in setUp.
		connection.connectDevice(MAC, QueueFactory.createWifiQueue("HomeNet", "12345678"), DeviceState.CONFIG_WIFI_PASSWORD);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sendsTheNetworkAndReportsTheDevicesAnswer() {
		connect();
		// The 0200 descriptor write switches on indications, and both frames go out in turn as
		// each write is answered.
		assertEquals(Arrays.asList("8A82 0200"), writes(device.getDescriptorWrites()));
		assertEquals(Arrays.asList(SSID_FRAME, PASSWORD_FRAME), writes(device.getWrites()));
		assertEquals(Arrays.asList("001122334455 CONNECTED_SUCCESS"), events);

		// An answer of 0x81 with code 0 ends the config: success is reported, and then the link is
		// closed.
		device.sendNotification(ANSWER, new byte[] {(byte) 0x81, 0x00});
		assertEquals(Arrays.asList("001122334455 CONNECTED_SUCCESS", "CONFIG_SUCCESS 0", "001122334455 DISCONNECTED"), events);
		assertTrue(shadowOf(lastGatt()).isClosed());
	}

	@Test
	public void aRefusalIsReportedOnceWithItsCode() {
		connect();
		// 0xA0 (the device's password push) is not an answer
		device.sendNotification(ANSWER, new byte[] {(byte) 0xA0, 0x01});
		// Code 5 is reported as error 27 only once, and the repeated refusal adds nothing.
		device.sendNotification(ANSWER, new byte[] {(byte) 0x81, 0x05});
		device.sendNotification(ANSWER, new byte[] {(byte) 0x81, 0x05});
		assertEquals(Arrays.asList("001122334455 CONNECTED_SUCCESS", "CONFIG_FAILURE 27", "001122334455 DISCONNECTED"), events);

		// the app tries again and is refused again: that attempt is reported too
		events.clear();
		// A new connectDevice starts a fresh attempt, so its refusal is reported even though the
		// previous one was.
		connect();
		device.sendNotification(ANSWER, new byte[] {(byte) 0x81, 0x05});
		assertEquals(Arrays.asList("001122334455 CONNECTED_SUCCESS", "CONFIG_FAILURE 27", "001122334455 DISCONNECTED"), events);
	}

	@Test
	public void aLostLinkIsRetriedFiveTimesAndAWriteTimeoutOnlyLogged() {
		// With writes unanswered, the password frame waits behind the SSID frame, which stays the
		// only write.
		device.answerWrites(false);
		connect();
		assertEquals(Arrays.asList(SSID_FRAME), writes(device.getWrites()));

		// the unanswered write times out after 15 s: logged, the link stays
		shadowOf(worker).idleFor(Duration.ofSeconds(15));
		assertTrue(ShadowLog.getLogsForTag("EventReporter").stream()
				.anyMatch(log -> log.msg.contains("Write_Timeout") && log.msg.contains("0107486F6D654E6574")));
		assertEquals(Arrays.asList("001122334455 CONNECTED_SUCCESS"), events);
		assertFalse(shadowOf(lastGatt()).isClosed());

		// From here on every connect fails with status 133, so the drop is followed by failed
		// reconnect attempts. These are advanced one second at a time, with the main looper idled
		// in between to deliver each result.
		device.failConnects(133);
		device.dropLink();
		for (int attempt = 1; attempt <= 5; attempt++) {
			shadowOf(worker).idleFor(Duration.ofSeconds(1));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// the drop and each failed attempt are reported; after the fifth the config fails
		List<String> expected = new ArrayList<String>(Arrays.asList("001122334455 CONNECTED_SUCCESS"));
		// Six DISCONNECTED entries: one for the drop and one for each failed attempt. Six links
		// are opened in all, the first plus five retries, before CONFIG_FAILURE 24.
		expected.addAll(Collections.nCopies(6, "001122334455 DISCONNECTED"));
		expected.addAll(Arrays.asList("CONFIG_FAILURE 24", "001122334455 DISCONNECTED"));
		assertEquals(expected, events);
		assertEquals(6, shadowOf(device.getDevice()).getBluetoothGatts().size());
		// no sixth attempt
		shadowOf(worker).idleFor(Duration.ofSeconds(5));
		assertEquals(6, shadowOf(device.getDevice()).getBluetoothGatts().size());
	}

	@Test
	public void bluetoothTurnedOffEndsTheConfigWithCode23() {
		// Initialized before the broadcast below, because the later check on currentBluetoothState
		// expects the manager to have seen that broadcast.
		LsBleManager.getInstance().initialize(RuntimeEnvironment.getApplication());
		device.answerWrites(false);
		connect();

		device.setBluetoothEnabled(false);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		device.dropLink();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BluetoothAdapter.STATE_OFF, LsBleManager.currentBluetoothState);

		shadowOf(worker).idleFor(Duration.ofSeconds(1));
		// With Bluetooth off, the drop gets no reconnect: there is only one link, and the config
		// ends with error 23 after one second on the worker.
		assertEquals(Arrays.asList("001122334455 CONNECTED_SUCCESS", "001122334455 DISCONNECTED", "CONFIG_FAILURE 23"), events);
		assertEquals(1, shadowOf(device.getDevice()).getBluetoothGatts().size());
	}

	@Test
	public void aDisconnectAskedForDuringConnectTearsTheLinkDown() {
		connection.connectDevice(MAC, QueueFactory.createWifiQueue("HomeNet", "12345678"), DeviceState.CONFIG_WIFI_PASSWORD);
		// disconnect comes before the main looper runs, so the link only comes up after it has
		// already been asked to end.
		connection.disconnect();
		// the link comes up afterwards: it is closed at once, nothing is discovered or written
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(lastGatt()).isClosed());
		assertTrue(device.getDescriptorWrites().isEmpty());
		assertEquals(Arrays.asList("001122334455 DISCONNECTED"), events);
	}
}
