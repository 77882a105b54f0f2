/*
 * Runs ActionReporter against a SimulatedBleDevice set up as an A6 scale, and checks its writes
 * and BleEventCallback events through register, bind, unbind and failure. The worker connects with
 * a pairing or unbind queue. It asks the app for input through callbacks and waits for
 * inputDeviceId, inputConfirm or inputUnbindState before writing the next command. The scale's
 * indications on DATA_OUT are fed in by send, and writesFrom reads back what the worker wrote.
 */
package com.calrovia.ble.protocol.worker.pairing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceRegisterState;
import com.calrovia.ble.bean.constant.OperationCommand;
import com.calrovia.ble.bean.constant.PairedConfirmState;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.config2.GattUuids;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.protocol.handler.ProtocolHandler;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.stubs.SimulatedBleDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionReporterTest {

	private static final String MAC = "00:11:22:33:44:77";
	/**
	 * GATT property bits: read 0x02, write 0x08, indicate 0x20.
	 */
	private static final int READ = 0x02, WRITE = 0x08, INDICATE = 0x20;
	private static final UUID DATA_OUT = UUID.fromString("0000A603-0000-1000-8000-00805f9b34fb");
	/**
	 * LOGIN carries six bytes after its 01081001 prefix, and those bytes reappear in the bind and
	 * unbind responses.
	 */
	private static final String ACK = "000101", LOGIN = "01081001" + "A1B2C3D4E5F6";

	private final List<String> events = new CopyOnWriteArrayList<String>();
	private SimulatedBleDevice device;
	private ActionReporter worker;

	/** An A6 scale whose feature byte is given, and a worker on it with the caller's listener. */
	private void start(int feature, boolean unbind) {
		device = new SimulatedBleDevice(MAC)
				.addCharacteristic(GattUuids.DEVICE_SERVICE_UUID_A6, GattUuids.DEVICE_A6_WRITE_DATA_UUID, WRITE, null)
				.addCharacteristic(GattUuids.DEVICE_SERVICE_UUID_A6, GattUuids.DEVICE_A6_WRITE_ACK_UUID, WRITE, null)
				.addCharacteristic(GattUuids.DEVICE_SERVICE_UUID_A6, DATA_OUT, INDICATE, null)
				.addCharacteristic(GattUuids.DEVICE_SERVICE_UUID_A6, GattUuids.DEVICE_A6_INFO_FEATURE_CHARACTERISTIC_UUID, READ, new byte[] {(byte) feature})
				.addCharacteristic(UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb"), READ, "2.0".getBytes());
		LsDeviceInfo info = new LsDeviceInfo();
		info.setMacAddress(MAC);
		info.setProtocolType("A6");
		worker = new ActionReporter(MAC, info, RuntimeEnvironment.getApplication());
		worker.setEventCallback(new BleEventCallback() {
			@Override
			public void onDeviceConnectStateChanged(String mac, DeviceConnectState state, ProtocolHandler handler) {
				events.add(state.name());
			}

			@Override
			public void onOperationCommandReceived(String mac, OperationCommand command) {
				events.add(command.name());
			}

			@Override
			public void onAddressReceived(String mac) {
				events.add("bind state?");
			}

			@Override
			public void onDeviceDisconnected(String mac) {
				events.add("unbind state?");
			}

			@Override
			public void onDeviceCodeReceived(LsDeviceInfo deviceInfo, int code) {
				events.add("paired " + code);
			}

			@Override
			public void onDeviceStatusReceived(LsDeviceInfo deviceInfo, int status) {
				events.add("unbound " + status);
			}
		});
		// The unbind flag picks the step queue; both queues run in the PAIRING state.
		Queue steps = unbind ? QueueFactory.createUnbindQueue(info) : QueueFactory.createPairingQueue(info);
		worker.connect(MAC, steps, DeviceState.PAIRING);
	}

	private void send(String... packets) {
		for (String hex : packets) {
			device.sendNotification(DATA_OUT, ByteFormatter.hexToBytes(hex));
		}
	}

	/** The bytes the scale was written, from the given write on. */
	private List<String> writesFrom(int from) {
		List<String> text = new ArrayList<String>();
		// All writes are collected before the sublist is taken, so the index counts from the
		// current device's first write.
		for (SimulatedBleDevice.Write write : device.getWrites()) {
			text.add(ByteFormatter.toHexString(write.value));
		}
		return text.subList(from, text.size());
	}

	@Test
	public void registersBindsAndUnbindsAScale() {
		start(0x03, false);
		shadowOf(Looper.getMainLooper()).idle();
		// Before any link state is reported, the worker asks the app for a device id.
		assertEquals(Arrays.asList("CMD_DEVICE_ID"), events);
		worker.inputDeviceId("DEV01", DeviceRegisterState.REGISTER_SUCCESS);
		// register 1005: taken (1), the id as a text field; then the scale's result 1 is acknowledged
		send(ACK, "01031005" + "01");
		send(LOGIN);
		// The stored device id is derived from the login's six bytes and is not a copy of them.
		assertEquals("a1a3e1e7a181", worker.getDeviceInfo().getDeviceId());
		send(ACK);
		assertEquals(Arrays.asList("CMD_DEVICE_ID", "CONNECTED_SUCCESS", "bind state?"), events);
		// The confirmation answers the bind callback, and the 1006 command follows.
		worker.inputConfirm(1, PairedConfirmState.PAIRING_SUCCESS);
		send(ACK, "01031006" + "01");
		// The second byte of each command counts the bytes after it: 09 for 1005 0105 plus the
		// five bytes of DEV01, 0A for the 1001 response, and 04 for 1006 0101. The response ends
		// in mode 01, bind.
		assertEquals(Arrays.asList("1009" + "1005" + "0105" + "4445563031", ACK, ACK, "100A" + "1001" + "01" + "A1B2C3D4E5F6" + "01",
				"1004" + "1006" + "0101", ACK, ACK), writesFrom(0));
		assertEquals(Arrays.asList("CMD_DEVICE_ID", "CONNECTED_SUCCESS", "bind state?", "paired 0", "DISCONNECTED"), events);

		events.clear();
		start(0x03, true);
		shadowOf(Looper.getMainLooper()).idle();
		// Writes made before this count belong to earlier steps and are skipped.
		int before = device.getWrites().size();
		send(LOGIN, ACK);
		assertEquals(Arrays.asList("CONNECTED_SUCCESS", "unbind state?"), events);
		worker.inputUnbindState(true);
		send(ACK, "01031007" + "01");
		// the auth response in mode 2 (unbind), the unbind notice for user 1
		assertEquals(Arrays.asList(ACK, "100A" + "1001" + "01" + "A1B2C3D4E5F6" + "02", "1003" + "1007" + "01", ACK), writesFrom(before));
		// unbound 0 before DISCONNECTED reports the unbind as completed.
		assertEquals(Arrays.asList("CONNECTED_SUCCESS", "unbind state?", "unbound 0", "DISCONNECTED"), events);
	}

	@Test
	public void aScaleThatCannotBindOrAPairingThatTimesOutFails() {
		// the feature byte offers unbind only: no auth response can be given for a bind
		start(0x02, false);
		shadowOf(Looper.getMainLooper()).idle();
		worker.inputDeviceId("DEV01", DeviceRegisterState.REGISTER_SUCCESS);
		// After login the worker has no bind response it may give, so the pairing fails with -1
		// and the link drops.
		send(ACK, "01031005" + "01", LOGIN);
		assertEquals(Arrays.asList("CMD_DEVICE_ID", "paired -1", "DISCONNECTED"), events);

		// the link never comes up: the pairing times out
		events.clear();
		start(0x03, false);
		// The main looper is never idled, so no connection is reported; 120 s on the worker's
		// looper make it report code 9.
		shadowOf(worker.handler.getLooper()).idleFor(Duration.ofSeconds(120));
		assertEquals(Arrays.asList("paired 9"), events);
	}
}
