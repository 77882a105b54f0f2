/*
 * Runs DeviceUpgrader and DeviceUpgrader2 against a simulated DFU service: a control point that
 * takes writes and notifies, and a packet characteristic written without response. The test plays
 * the bootloader by sending control notifications by hand. setUp fills a 130-byte image and writes
 * it as an Intel HEX file. It also has the device hold its write acknowledgements, so settle has
 * to alternate the main and upgrader loopers with acknowledgeWrites until a condition holds.
 * upgrade runs the script both upgraders share and checks the control writes, the reassembled
 * image and the status and progress events. Further tests cover a missing or broken file and a
 * device whose every connect fails.
 */
package com.calrovia.ble.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.protocol.worker.BaseConnection;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.stubs.SimulatedBleDevice;
import com.calrovia.ble.upgrade.FirmwareFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job c: a hex file's image written by DeviceUpgrader and DeviceUpgrader2 to a device in its bootloader. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUpgraderTest {

	private static final String MAC = "00:11:22:33:44:77";
	private static final UUID CONTROL = BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID;
	private static final UUID PACKET = BleGattUuids.DEVICE_DFU_PACKET_UUID;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<String> events = new CopyOnWriteArrayList<String>();
	/**
	 * 130 bytes reach the device as seven data frames: six that the bootloader acknowledges as 120
	 * bytes, then the last 10.
	 */
	private final byte[] image = new byte[130];
	private final UpgradeCallback callback = new UpgradeCallback() {
		@Override
		public void onUpgradeStatusChanged(BaseConnection upgrader, String mac, DeviceUpgradeStatus status, int code) {
			events.add(status + " " + code);
		}

		@Override
		public void onEnterUpgradeMode(String mac) {
			events.add("upgrade mode " + mac);
		}

		@Override
		public void onProgressChanged(String mac, int percent) {
			events.add(percent + "%");
		}
	};
	private SimulatedBleDevice device;
	private File hexFile;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < image.length; i++) {
			// The cast wraps, so the image holds every value pattern, not only small ones; for
			// example i = 20 gives 140, stored as -116.
			image[i] = (byte) (i * 7);
		}
		device = new SimulatedBleDevice(MAC)
				.addCharacteristic(BleGattUuids.DEVICE_DFU_SERVICE_UUID, CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null)
				.addCharacteristic(BleGattUuids.DEVICE_DFU_SERVICE_UUID, PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null);
		// it answers a write after the call that made it returns, as a radio does
		device.answerWrites(false);
		hexFile = FirmwareFiles.writeIntelHex(folder.getRoot(), "fw.hex", image);
	}

	/** Runs the loopers and has the device answer the writes made meanwhile until done holds. */
	private void settle(BaseConnection upgrader, BooleanSupplier done) throws InterruptedException {
		// The loop is capped at 400 rounds, sleeping 5 ms in the idle ones, so a stalled upgrade
		// fails with the events so far instead of hanging.
		for (int round = 0; round < 400; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(upgrader.handlerThread.getLooper()).idle();
			// After writes are acknowledged, the loopers run again before done is tested, so the
			// upgrader reacts to those answers first.
			if (device.acknowledgeWrites() > 0) {
				continue;
			}
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(5);
		}
		throw new AssertionError("the upgrade did not get there: " + events);
	}

	private List<String> writes(UUID characteristic) {
		List<String> text = new ArrayList<String>();
		for (SimulatedBleDevice.Write write : device.getWrites()) {
			if (write.characteristic.equals(characteristic)) {
				text.add(ByteFormatter.toHexString(write.value));
			}
		}
		return text;
	}

	/** The bootloader's part: it takes the size, acknowledges six frames, the image, its check, then restarts. */
	private void upgrade(BaseConnection upgrader, String sizePacket) throws Exception {
		upgrader.setUpgradeCallback(callback);
		upgrader.connect(MAC, QueueFactory.createDfuQueue(), DeviceState.UPGRADING);
		// The first packet write is the size packet, sent before any image data.
		settle(upgrader, () -> writes(PACKET).size() == 1);
		assertEquals(sizePacket, writes(PACKET).get(0));
		device.sendNotification(CONTROL, new byte[] {0x10, 0x01, 0x01});
		settle(upgrader, () -> writes(PACKET).size() == 7);
		// 0x11 reports the bytes received as little-endian 32-bit: 0x78 = 120, the six frames so
		// far.
		device.sendNotification(CONTROL, new byte[] {0x11, 0x78, 0x00, 0x00, 0x00});
		settle(upgrader, () -> writes(PACKET).size() == 8);
		device.sendNotification(CONTROL, new byte[] {0x10, 0x03, 0x01});
		settle(upgrader, () -> writes(CONTROL).contains("04"));
		device.sendNotification(CONTROL, new byte[] {0x10, 0x04, 0x01});
		settle(upgrader, () -> writes(CONTROL).contains("05"));
		// After 05, the bootloader's restart is simulated by dropping the link; success is
		// expected only once the link is gone.
		device.dropLink();
		settle(upgrader, () -> events.contains("UPGRADE_SUCCESS 0"));

		// 080600 carries 6 as little-endian 16-bit, which matches the six frames acknowledged
		// before the 0x11 report.
		assertEquals(Arrays.asList("0104", "080600", "03", "04", "05"), writes(CONTROL));
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// Indices 1 to 7 are the data frames; joined in order, they must equal the image exactly.
		for (String frame : writes(PACKET).subList(1, 8)) {
			received.write(ByteFormatter.hexToBytes(frame));
		}
		assertArrayEquals(image, received.toByteArray());
		// The progress values fit frames sent out of seven, truncated: 1×100/7 = 14, 2×100/7 = 28,
		// up to 6×100/7 = 85. No 100% is reported before success.
		assertEquals(Arrays.asList("CONNECT_UPGRADE_MODE_DEVICE 0", "UPGRADING 0", "14%", "28%", "42%", "57%", "71%", "85%",
				"UPGRADE_SUCCESS 0"), events);
	}

	@Test
	public void deviceUpgraderWritesTheImageThroughToSuccess() throws Exception {
		DeviceUpgrader upgrader = new DeviceUpgrader(RuntimeEnvironment.getApplication(), MAC, null, hexFile);
		upgrader.setFirmwareInfo(4, "MODL");
		// size 130 LE32, then the check model's first four bytes
		upgrade(upgrader, "82000000" + "4D4F444C");
	}

	@Test
	public void deviceUpgrader2WritesTheImageThroughToSuccess() throws Exception {
		DeviceUpgrader2 upgrader = new DeviceUpgrader2(RuntimeEnvironment.getApplication(), MAC, null, hexFile);
		upgrader.setImageInfo(4, "MODL");
		// size 130 LE32, then the check model padded with spaces to eight bytes
		upgrade(upgrader, "82000000" + "4D4F444C20202020");
	}

	@Test
	public void aMissingOrBrokenFileFailsWithCode2() throws Exception {
		// No looper is run before the check, so the failure for a missing file is reported within
		// the connect call itself, before any link exists.
		DeviceUpgrader missing = new DeviceUpgrader(RuntimeEnvironment.getApplication(), MAC, null, new File(folder.getRoot(), "none.hex"));
		missing.setUpgradeCallback(callback);
		missing.connect(MAC, QueueFactory.createDfuQueue(), DeviceState.UPGRADING);
		assertEquals(Arrays.asList("UPGRADE_FAILURE 2"), events);

		events.clear();
		// a record whose checksum is one off
		FirmwareFiles.write(folder.getRoot(), "fw.hex", ":0100000055AB\n:00000001FF\n");
		DeviceUpgrader broken = new DeviceUpgrader(RuntimeEnvironment.getApplication(), MAC, null, hexFile);
		broken.setFirmwareInfo(4, "MODL");
		broken.setUpgradeCallback(callback);
		broken.connect(MAC, QueueFactory.createDfuQueue(), DeviceState.UPGRADING);
		// A broken file fails only after the device is connected, and nothing is written to the
		// packet characteristic.
		settle(broken, () -> events.size() == 2);
		assertEquals(Arrays.asList("CONNECT_UPGRADE_MODE_DEVICE 0", "UPGRADE_FAILURE 2"), events);
		assertEquals(0, writes(PACKET).size());
	}

	@Test
	public void aDeviceThatCannotBeReachedIsTriedFiveTimesThenFailsWithCode24() throws Exception {
		// Every connect attempt now fails with status 133.
		device.failConnects(133);
		DeviceUpgrader upgrader = new DeviceUpgrader(RuntimeEnvironment.getApplication(), MAC, null, hexFile);
		upgrader.setUpgradeCallback(callback);
		upgrader.connect(MAC, QueueFactory.createDfuQueue(), DeviceState.UPGRADING);
		for (int attempt = 1; attempt <= 5; attempt++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Each 5 s on the upgrader's looper lets one delayed reconnect run, so the count rises
			// by exactly one per round. After the fifth round the upgrader fails with 24.
			shadowOf(upgrader.handlerThread.getLooper()).idleFor(Duration.ofSeconds(5));
			assertEquals(attempt, upgrader.getReconnectCount());
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("CONNECT_UPGRADE_MODE_DEVICE 0", "UPGRADE_FAILURE 24"), events);
	}
}
