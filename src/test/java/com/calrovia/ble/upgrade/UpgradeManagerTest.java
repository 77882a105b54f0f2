/*
 * Drives UpgradeManager through a SimulatedBleDevice. The test plays the device's WeChat login and
 * checks the update-mode command the manager sends back. It then restarts the device with a DFU
 * service, and either advertises it so the manager connects and starts DFU, or lets the scan run
 * out. The listener's events and the device's recorded writes are compared as text.
 */
package com.calrovia.ble.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.calrovia.ble.OnDeviceUpgradeListener;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.ManagerConfig;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.core.BleSessionManager;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;
import com.calrovia.ble.stubs.SimulatedBleDevice;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs b and d: UpgradeManager switches a device into upgrade mode over its WeChat connection,
 * then finds it in its bootloader with the upgrade-mode scan, or gives up when the scan times out.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {

	/** The device's login request: FE 01, 24 bytes long, command 10001 (2711), sequence 0001, then its body. */
	private static final String LOGIN = "FE01001827110001" + "0A0208001206313233343536";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A thread-safe list, because settle lets the upgrade's own threads run while the test reads
	 * it.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	/**
	 * State changes are recorded as "mac STATUS code" and progress as "N%".
	 */
	private final OnDeviceUpgradeListener listener = new OnDeviceUpgradeListener() {
		@Override
		public void onDeviceUpdradeStateChange(String mac, DeviceUpgradeStatus status, int code) {
			events.add(mac + " " + status + " " + code);
		}

		@Override
		public void onDeviceUpgradeProcess(int percent) {
			events.add(percent + "%");
		}
	};
	private File file;
	private SimulatedBleDevice device;

	@Before
	public void setUp() throws Exception {
		BleSessionManager.getInstance().init(RuntimeEnvironment.getApplication());
		// Forty zero bytes, written as records of 16, 16 and 8 bytes plus the end-of-file record.
		file = FirmwareFiles.writeIntelHex(folder.getRoot(), "MODL_4.hex", new byte[40]);
	}

	/** What the device received, "FEC7 FE01..." a write. */
	private static List<String> writes(List<SimulatedBleDevice.Write> writes) {
		List<String> text = new ArrayList<String>();
		for (SimulatedBleDevice.Write write : writes) {
			text.add(UuidFormatter.toShortString(write.characteristic) + " " + ByteFormatter.toHexString(write.value));
		}
		return text;
	}

	/** The upgrade up to the device's restart in its bootloader, which then serves the DFU service. */
	private void enterUpgradeMode(String mac) {
		// Before the restart the device serves only the WeChat service; the indicate
		// characteristic gets a 0x2902 descriptor that the manager then writes.
		device = new SimulatedBleDevice(mac)
				.addCharacteristic(BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT, BleGattUuids.PEDOMETER_WECHAT_INDICATE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_READ, null)
				.addCharacteristic(BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT, BleGattUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
		UpgradeManager.getInstance().startUpgrade(mac, file, listener);
		// The simulated device posts the connection to the main looper, so idling it lets connect,
		// discovery and descriptor writes finish before the login arrives.
		shadowOf(Looper.getMainLooper()).idle();
		// the login request comes in two indications
		byte[] login = ByteFormatter.hexToBytes(LOGIN);
		// The first 20 bytes of the 24, then the remaining 4.
		device.sendNotification(BleGattUuids.PEDOMETER_WECHAT_INDICATE_CHARACTERISTIC_UUID, Arrays.copyOf(login, 20));
		device.sendNotification(BleGattUuids.PEDOMETER_WECHAT_INDICATE_CHARACTERISTIC_UUID, Arrays.copyOfRange(login, 20, 24));
		// answered with the update-mode command (20001, "update mode"), in two writes
		assertEquals(Arrays.asList("FEC7 " + "FE0100194E2100010A020801120B757064617465", "FEC7 " + "206D6F6465"), writes(device.getWrites()));
		// Drops the link and clears the services, so the next connect sees only the DFU ones added
		// below; the control point's NOTIFY gives it a descriptor.
		device.restart();
		device.addCharacteristic(BleGattUuids.DEVICE_DFU_SERVICE_UUID, BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null)
				.addCharacteristic(BleGattUuids.DEVICE_DFU_SERVICE_UUID, BleGattUuids.DEVICE_DFU_PACKET_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null);
		// Lets the manager handle the dropped link before either test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void entersUpgradeModeAndGoesOnInTheBootloader() throws Exception {
		String mac = "00:11:22:33:44:77";
		enterUpgradeMode(mac);
		// Every scan callback registered at this moment gets the device at RSSI -50.
		device.advertise(-50);
		// Waits for four characteristic writes: the two WeChat writes and the first two DFU
		// writes.
		FirmwareFiles.settle(UpgradeManager.getInstance().getGattHandler(mac), null, () -> device.getWrites().size() == 4);
		assertEquals(Arrays.asList(mac + " CONNECT_DEVICE 0", mac + " ENTER_UPGRADE_MODE 0", mac + " CONNECT_UPGRADE_MODE_DEVICE 0"), events);
		// CCCD values are little-endian: 0200 turns on indications on FEC8 after a 0000 write, and
		// 0100 turns on notifications on the DFU control point.
		assertEquals(Arrays.asList("FEC8 0000", "FEC8 0200", "1531 0100"), writes(device.getDescriptorWrites()));
		// start DFU for an application image, then its size (40 bytes) and check model
		assertEquals(Arrays.asList("1531 0104", "1532 " + "28000000" + "4D4F444C"), writes(device.getWrites()).subList(2, 4));
	}

	@Test
	public void theUpgradeModeScanTimesOutWithCode15() {
		String mac = "00:11:22:33:44:88";
		enterUpgradeMode(mac);
		// No advertisement this time, so advancing the main looper clock by the scan time lets the
		// upgrade-mode scan time out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ManagerConfig.SCANNING_TIME));
		assertEquals(Arrays.asList(mac + " CONNECT_DEVICE 0", mac + " ENTER_UPGRADE_MODE 0", mac + " UPGRADE_FAILURE 15"), events);
		// The timeout stops the scan, leaving no callback registered, and keeps no GATT handler
		// for the address.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
		assertNull(UpgradeManager.getInstance().getGattHandler(mac));
	}
}
