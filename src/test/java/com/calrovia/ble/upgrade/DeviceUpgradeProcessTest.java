/*
 * Drives DeviceUpgradeProcess through a firmware upgrade against a simulated device that offers a
 * control characteristic and a packet characteristic. After connecting with the DFU queue, the
 * process writes a header to the packet characteristic. It then advances only when the device
 * sends control notifications: each notification releases the next control command or batch of
 * image frames. Progress and status changes reach the DeviceCallback. Success is reported only
 * after the link drops, and a refused control write ends the upgrade with code 25.
 */
package com.calrovia.ble.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceConfigState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.device.DeviceCallback;
import com.calrovia.ble.gatt.DeviceWorker;
import com.calrovia.ble.gatt.GattProtocolHandler;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.stubs.SimulatedBleDevice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job a: the image of a hex file written to a device in its bootloader, as UpgradeManager runs it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUpgradeProcessTest {

	private static final String MAC = "00:11:22:33:44:66";
	private static final UUID CONTROL = BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID;
	private static final UUID PACKET = BleGattUuids.DEVICE_DFU_PACKET_UUID;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Callbacks come from the session's thread, so the list must tolerate concurrent appends.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	/**
	 * Each byte is i * 3 truncated to a byte, so a frame written out of order would break the
	 * array comparison.
	 */
	private final byte[] image = new byte[130];
	private SimulatedBleDevice device;
	private DeviceUpgradeProcess process;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i * 3);
		}
		// Control takes writes and sends notifications; packet takes writes without response,
		// where the image frames go.
		device = new SimulatedBleDevice(MAC)
				.addCharacteristic(BleGattUuids.DEVICE_DFU_SERVICE_UUID, CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null)
				.addCharacteristic(BleGattUuids.DEVICE_DFU_SERVICE_UUID, PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null);
		// it answers a write after the call returns, as a radio does: frames are written from the
		// session's own thread
		device.answerWrites(false);
		// The image is written as an Intel hex file in the temporary folder, and the process reads
		// and converts it back.
		process = new DeviceUpgradeProcess(RuntimeEnvironment.getApplication(), MAC, null, FirmwareFiles.writeIntelHex(folder.getRoot(), "fw.hex", image));
		// The model text reappears in the header as its ASCII bytes, 4D 4F 44 4C.
		process.setFirmwareInfo(4, "MODL");
		process.setCallback(new DeviceCallback() {
			@Override
			public void onConnectStateChanged(String mac, DeviceConnectState state, DeviceWorker worker) {
			}

			@Override
			public void onConfigResult(LsDeviceInfo deviceInfo, DeviceConfigState state, int errorCode) {
			}

			@Override
			public void onUpgradeStatusChange(GattProtocolHandler worker, String mac, DeviceUpgradeStatus status, int code) {
				events.add(status + " " + code);
			}

			@Override
			public void onUpgradeProgress(String mac, int imageSize, int frameCount, int frameNumber) {
				events.add(imageSize + " bytes, frame " + frameNumber + "/" + frameCount);
			}
		});
		process.connectByAddress(MAC, QueueFactory.createDfuQueue(), DeviceState.UPGRADING);
		// enabled, started, and once the file is read the image size and check model
		FirmwareFiles.settle(process, device, () -> writes(PACKET).size() == 1);
		// The image size comes first, then the model, in one write.
		assertEquals("82000000" + "4D4F444C", writes(PACKET).get(0));
		device.sendNotification(CONTROL, new byte[] {0x10, 0x01, 0x01});
		// init, receive, then six frames: the device acknowledges every sixth
		FirmwareFiles.settle(process, device, () -> writes(PACKET).size() == 7);
	}

	/** What the device received on the characteristic, a write as hex. */
	private List<String> writes(UUID characteristic) {
		// Collects the writes on one characteristic, in the order the device received them.
		List<String> text = new ArrayList<String>();
		for (SimulatedBleDevice.Write write : device.getWrites()) {
			if (write.characteristic.equals(characteristic)) {
				text.add(ByteFormatter.toHexString(write.value));
			}
		}
		return text;
	}

	@Test
	public void writesTheImageThroughToSuccess() throws Exception {
		device.sendNotification(CONTROL, new byte[] {0x11, 0x78, 0x00, 0x00, 0x00});
		// The receipt notification releases the seventh and last frame, the eighth packet write
		// overall.
		FirmwareFiles.settle(process, device, () -> writes(PACKET).size() == 8);
		device.sendNotification(CONTROL, new byte[] {0x10, 0x03, 0x01});
		FirmwareFiles.settle(process, device, () -> writes(CONTROL).contains("04"));
		device.sendNotification(CONTROL, new byte[] {0x10, 0x04, 0x01});
		FirmwareFiles.settle(process, device, () -> writes(CONTROL).contains("05"));
		// it activates the image and restarts
		device.dropLink();
		FirmwareFiles.settle(process, device, () -> events.contains("UPGRADE_SUCCESS 0"));

		assertEquals(Arrays.asList("0104", "080600", "03", "04", "05"), writes(CONTROL));
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// Skips the header write; the seven frames joined together must equal the image.
		for (String frame : writes(PACKET).subList(1, 8)) {
			received.write(ByteFormatter.hexToBytes(frame));
		}
		assertArrayEquals(image, received.toByteArray());
		List<String> expected = new ArrayList<String>(Arrays.asList("CONNECT_UPGRADE_MODE_DEVICE 0", "UPGRADING 0"));
		// Progress is reported once per frame, numbered from 0, with the total of 7 frames.
		for (int frame = 0; frame < 7; frame++) {
			expected.add("130 bytes, frame " + frame + "/7");
		}
		expected.add("UPGRADE_SUCCESS 0");
		assertEquals(expected, events);
	}

	@Test
	public void aRefusedWriteEndsTheUpgradeWithCode25() throws Exception {
		device.sendNotification(CONTROL, new byte[] {0x11, 0x78, 0x00, 0x00, 0x00});
		FirmwareFiles.settle(process, device, () -> writes(PACKET).size() == 8);
		// the image is in, but the device refuses the validate command
		device.refuseWrites(BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
		device.sendNotification(CONTROL, new byte[] {0x10, 0x03, 0x01});
		FirmwareFiles.settle(process, device, () -> events.contains("UPGRADE_FAILURE 25"));
		assertEquals("UPGRADE_FAILURE 25", events.get(events.size() - 1));
		// Nothing is written to control after the refused command, so the process stops at the
		// first failed write.
		assertEquals(Arrays.asList("0104", "080600", "03"), writes(CONTROL));
	}
}
