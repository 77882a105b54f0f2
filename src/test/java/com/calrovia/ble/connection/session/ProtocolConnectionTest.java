/*
 * Runs ProtocolConnection through whole syncs of A3-family devices. session builds a simulated
 * device with command, answer and measurement characteristics and records callbacks into events
 * and data. sync connects, sends the random number A111223344 and one record, drains the
 * connection's looper and drops the link, then returns the writes. The assertions check those
 * writes, the parsed records, the events and deviceState for two devices that upload and two that
 * are given up.
 */
package com.calrovia.ble.connection.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrovia.ble.OnStartMeasuringListener;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.BloodPressureData;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.WeightData_A3;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.protocol.handler.ProtocolHandler;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.stubs.SimulatedBleDevice;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtocolConnectionTest {

	/**
	 * These are Android's PROPERTY_WRITE and PROPERTY_INDICATE bits.
	 */
	private static final int WRITE = 0x08, INDICATE = 0x20;

	/**
	 * Connect states by name, plus "done" when the protocol is bound.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	/**
	 * Parsed records accumulate across sessions, so the second device's record is at index 1.
	 */
	private final List<Object> data = new CopyOnWriteArrayList<Object>();
	private SimulatedBleDevice device;

	/** An A2/A3 device at mac serving the service with the command, answer and measurement characteristics. */
	private ProtocolConnection session(String mac, UUID service, UUID measurement, String deviceType, String protocol, String password) {
		// device is replaced on every call, so sync and getDevice use the latest session's device.
		device = new SimulatedBleDevice(mac)
				.addCharacteristic(service, BleGattUuids.DOWNLOAD_INFORMATION_OR_COMMAND_CHARACTERISTIC_UUID, WRITE, null)
				.addCharacteristic(service, BleGattUuids.UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID, INDICATE, null)
				.addCharacteristic(service, measurement, INDICATE, null);
		LsDeviceInfo info = new LsDeviceInfo();
		info.setMacAddress(mac);
		info.setDeviceType(deviceType);
		info.setProtocolType(protocol);
		info.setPassword(password);
		ProtocolConnection session = new ProtocolConnection(mac, info, RuntimeEnvironment.getApplication());
		session.setEventCallback(new BleEventCallback() {
			@Override
			public void onDeviceConnectStateChanged(String key, DeviceConnectState state, ProtocolHandler handler) {
				events.add(state.name());
			}

			@Override
			public void onDeviceDataReceived(LsDeviceInfo deviceInfo, Object value) {
				data.add(value);
			}

			@Override
			public void onProtocolBound(LsDeviceInfo deviceInfo, ProtocolHandler handler) {
				events.add("done");
			}
		});
		return session;
	}

	/** Connects, the device sends its random number 11223344, then the record; the device ends the link. */
	private List<String> sync(ProtocolConnection session, UUID measurement, String record) {
		session.connect(session.getDeviceId(), QueueFactory.createDataSyncQueue(session.getDeviceInfo()), DeviceState.SYNCING);
		// GATT setup must finish before the notifications below can reach the connection.
		shadowOf(Looper.getMainLooper()).idle();
		device.sendNotification(BleGattUuids.UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID, ByteFormatter.hexToBytes("A111223344"));
		device.sendNotification(measurement, ByteFormatter.hexToBytes(record));
		// The record is parsed and the replies are written only when this looper runs.
		shadowOf(session.handler.getLooper()).idle();
		device.dropLink();
		return BmpDeviceSessionTest.writes(device.getWrites());
	}

	@Test
	public void uploadsTheRecordsOfAScaleAndABloodPressureMonitor() {
		// A3 fat scale: 70 kg at 2024-03-05 08:30:00, impedance 450 ohm
		ProtocolConnection scale = session("00:11:22:33:44:01", BleGattUuids.FAT_SCALE_A3_SERVICE_UUID, BleGattUuids.WEIGHT_SCALE_MEASUREMENT_UUID,
				"02", "A3", "01020304");
		List<String> writes = sync(scale, BleGattUuids.WEIGHT_SCALE_MEASUREMENT_UUID, "12B036" + "E8070305081E00" + "F401C201");
		// the random number XOR the password, the UTC time, the disconnect command
		assertEquals("8A81 2010203040", writes.get(0));
		// Only "8A81 02" is compared because the time bytes after it depend on the clock.
		assertEquals(Arrays.asList("8A81 02", "8A81 22"), Arrays.asList(writes.get(1).substring(0, 7), writes.get(2)));
		WeightData_A3 weight = (WeightData_A3) data.get(0);
		assertEquals(Arrays.asList(70.0, 450.0), Arrays.asList(weight.getWeight(), weight.getImpedance()));

		// A3.3 blood-pressure monitor, asked to start measuring: 120/80/93 mmHg
		ProtocolConnection monitor = session("00:11:22:33:44:02", BleGattUuids.BLOOD_PRESSURE_A3_SERVICE_UUID,
				BleGattUuids.BLOOD_PRESSURE_MEASUREMENT_CHARACTERISTIC_UUID, "08", "A3_3", "00000000");
		final List<String> started = new CopyOnWriteArrayList<String>();
		// With a start-measuring listener set, the first write is 58, made before the
		// random-number reply.
		monitor.setStartMeasuringListener(new OnStartMeasuringListener() {
			@Override
			public void onStartMeasuringResults(String mac, boolean success) {
				started.add(mac + " " + success);
			}
		});
		writes = sync(monitor, BleGattUuids.BLOOD_PRESSURE_MEASUREMENT_CHARACTERISTIC_UUID, "0078005000" + "5D00");
		// A password of 00000000 leaves 11223344 unchanged after the XOR.
		assertEquals(Arrays.asList("8A81 58", "8A81 2011223344"), writes.subList(0, 2));
		assertEquals(Arrays.asList("00:11:22:33:44:02 true"), started);
		BloodPressureData bp = (BloodPressureData) data.get(1);
		assertEquals(Arrays.asList(120, 80, 93), Arrays.asList(bp.getSystolic(), bp.getDiastolic(), bp.getMeanArterialPressure()));
		// Each device reports "done" after its DISCONNECTED.
		assertEquals(Arrays.asList("CONNECTED_SUCCESS", "DISCONNECTED", "done", "CONNECTED_SUCCESS", "DISCONNECTED", "done"), events);
	}

	@Test
	public void aDeviceWithoutPasswordOrKnownServiceIsGivenUp() {
		// no password for the random number: nothing is written, the link is taken down and reported
		ProtocolConnection scale = session("00:11:22:33:44:03", BleGattUuids.FAT_SCALE_A3_SERVICE_UUID, BleGattUuids.WEIGHT_SCALE_MEASUREMENT_UUID,
				"02", "A3", null);
		List<String> writes = sync(scale, BleGattUuids.WEIGHT_SCALE_MEASUREMENT_UUID, "12B036" + "E8070305081E00" + "F401C201");
		// With no password, no reply is possible, so nothing is written.
		assertEquals(0, writes.size());
		assertEquals(Arrays.asList("CONNECTED_SUCCESS", "DISCONNECTED"), events);
		assertEquals(DeviceState.FREE, scale.deviceState);

		// a service of no protocol: given up at the connect step, not reported, not connected again
		ProtocolConnection unknown = session("00:11:22:33:44:04", BleGattUuids.DEVICEINFO_SERVICE_UUID, BleGattUuids.WEIGHT_SCALE_MEASUREMENT_UUID,
				"02", "A3", "01020304");
		unknown.connect(unknown.getDeviceId(), QueueFactory.createDataSyncQueue(unknown.getDeviceInfo()), DeviceState.SYNCING);
		shadowOf(Looper.getMainLooper()).idle();
		// Ten seconds on the connection's looper give any retry time to run.
		shadowOf(unknown.handler.getLooper()).idleFor(java.time.Duration.ofSeconds(10));
		// events was not cleared, so an unchanged list shows the unknown device added no events.
		assertEquals(Arrays.asList("CONNECTED_SUCCESS", "DISCONNECTED"), events);
		// Only one BluetoothGatt exists for this device, so it was not connected again.
		assertEquals(1, shadowOf(device.getDevice()).getBluetoothGatts().size());
		assertEquals(DeviceState.FREE, unknown.deviceState);
	}
}
