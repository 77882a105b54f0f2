package com.calrovia.ble.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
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
	private static final UUID ANSWER = BleGattUuids.UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID;
	private static final String SSID_FRAME = "8AB1 0107486F6D654E6574";
	private static final String PASSWORD_FRAME = "8AB1 02083132333435363738";

	private final List<String> events = new CopyOnWriteArrayList<String>();
	private GattDeviceStandIn device;
	private WifiDeviceConnection connection;
	private Looper worker;

	@Before
	public void setUp() {
		device = new GattDeviceStandIn(MAC, BleGattUuids.FAT_SCALE_A3_SERVICE_UUID)
				.add(ANSWER, BluetoothGattCharacteristic.PROPERTY_INDICATE)
				.add(BleGattUuids.WRITE_WIFI_SSID_PASSWORD, BluetoothGattCharacteristic.PROPERTY_WRITE);
		LsDeviceInfo info = new LsDeviceInfo();
		info.setMacAddress(MAC);
		connection = new WifiDeviceConnection(MAC, info, RuntimeEnvironment.getApplication());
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

	private void connect() {
		connection.connectDevice(MAC, QueueFactory.createWifiQueue("HomeNet", "12345678"), DeviceState.CONFIG_WIFI_PASSWORD);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sendsTheNetworkAndReportsTheDevicesAnswer() {
		connect();
		assertEquals(Arrays.asList("0200"), device.descriptorWrites);
		assertEquals(Arrays.asList(SSID_FRAME, PASSWORD_FRAME), device.writes);
		assertEquals(Arrays.asList("001122334455 CONNECTED_SUCCESS"), events);

		device.notify(ANSWER, new byte[] {(byte) 0x81, 0x00});
		assertEquals(Arrays.asList("001122334455 CONNECTED_SUCCESS", "CONFIG_SUCCESS 0", "001122334455 DISCONNECTED"), events);
		assertTrue(shadowOf(device.gatt()).isClosed());
	}

	@Test
	public void aRefusalIsReportedOnceWithItsCode() {
		connect();
		// 0xA0 (the device's password push) is not an answer
		device.notify(ANSWER, new byte[] {(byte) 0xA0, 0x01});
		device.notify(ANSWER, new byte[] {(byte) 0x81, 0x05});
		device.notify(ANSWER, new byte[] {(byte) 0x81, 0x05});
		assertEquals(Arrays.asList("001122334455 CONNECTED_SUCCESS", "CONFIG_FAILURE 27", "001122334455 DISCONNECTED"), events);
	}

	@Test
	public void aLostLinkIsRetriedFiveTimesAndAWriteTimeoutOnlyLogged() {
		device.answerWrites(false);
		connect();
		assertEquals(Arrays.asList(SSID_FRAME), device.writes);

		// the unanswered write times out after 15 s: logged, the link stays
		shadowOf(worker).idleFor(Duration.ofSeconds(15));
		assertTrue(ShadowLog.getLogsForTag("EventReporter").stream()
				.anyMatch(log -> log.msg.contains("Write_Timeout") && log.msg.contains("0107486F6D654E6574")));
		assertEquals(Arrays.asList("001122334455 CONNECTED_SUCCESS"), events);
		assertFalse(shadowOf(device.gatt()).isClosed());

		device.failConnects();
		device.dropLink();
		for (int attempt = 1; attempt <= 5; attempt++) {
			shadowOf(worker).idleFor(Duration.ofSeconds(1));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// the drop and each failed attempt are reported; after the fifth the config fails
		List<String> expected = new ArrayList<String>(Arrays.asList("001122334455 CONNECTED_SUCCESS"));
		expected.addAll(Collections.nCopies(6, "001122334455 DISCONNECTED"));
		expected.addAll(Arrays.asList("CONFIG_FAILURE 24", "001122334455 DISCONNECTED"));
		assertEquals(expected, events);
		assertEquals(6, shadowOf(device.device).getBluetoothGatts().size());
		// no sixth attempt
		shadowOf(worker).idleFor(Duration.ofSeconds(5));
		assertEquals(6, shadowOf(device.device).getBluetoothGatts().size());
	}

	@Test
	public void bluetoothTurnedOffEndsTheConfigWithCode23() {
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
		assertEquals(Arrays.asList("001122334455 CONNECTED_SUCCESS", "001122334455 DISCONNECTED", "CONFIG_FAILURE 23"), events);
		assertEquals(1, shadowOf(device.device).getBluetoothGatts().size());
	}

	@Test
	public void aDisconnectAskedForDuringConnectTearsTheLinkDown() {
		connection.connectDevice(MAC, QueueFactory.createWifiQueue("HomeNet", "12345678"), DeviceState.CONFIG_WIFI_PASSWORD);
		connection.disconnect();
		// the link comes up afterwards: it is closed at once, nothing is discovered or written
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(device.gatt()).isClosed());
		assertTrue(device.descriptorWrites.isEmpty());
		assertEquals(Arrays.asList("001122334455 DISCONNECTED"), events);
	}
}
