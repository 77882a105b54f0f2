/*
 * Runs one Wi-Fi configuration against a simulated device under Robolectric, using
 * WifiDeviceConnection directly and not a manager. The test gives the device an indicate
 * characteristic for its answers and a write characteristic for the credentials. It sets a
 * printing DeviceCallback, connects with a queue that carries the SSID and password, and idles the
 * main looper so the queue runs. It then prints the device's writes and makes the device answer.
 */
package com.calrovia.ble.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceConfigState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.connection.WifiDeviceConnection;
import com.calrovia.ble.device.DeviceCallback;
import com.calrovia.ble.gatt.DeviceWorker;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;
import com.calrovia.ble.stubs.SimulatedBleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part of the Wi-Fi job: hand a Wi-Fi device (here the simulated one in stubs/)
 * an SSID and a password, let the device answer, and print what it received and what the
 * library called back.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiConfigExample {

	@Test
	public void configureAWifiDevice() {
		String mac = "00:11:22:33:44:55";
		// The writable characteristic is where the credentials land; the indicate one is the
		// channel for the device's reply.
		SimulatedBleDevice device = new SimulatedBleDevice(mac)
				.addCharacteristic(BleGattUuids.FAT_SCALE_A3_SERVICE_UUID,
						BleGattUuids.UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID,
						BluetoothGattCharacteristic.PROPERTY_INDICATE, null)
				.addCharacteristic(BleGattUuids.FAT_SCALE_A3_SERVICE_UUID, BleGattUuids.WRITE_WIFI_SSID_PASSWORD,
						BluetoothGattCharacteristic.PROPERTY_WRITE, null);

		LsDeviceInfo info = new LsDeviceInfo();
		info.setMacAddress(mac);
		// Only the MAC address is set on the LsDeviceInfo, so the connection gets no type,
		// protocol or password for this job.
		WifiDeviceConnection connection = new WifiDeviceConnection(mac, info, RuntimeEnvironment.getApplication());
		connection.setDeviceCallback(new DeviceCallback() {
			@Override
			public void onConnectStateChanged(String address, DeviceConnectState state, DeviceWorker worker) {
				System.out.println("connect state: " + address + " " + state);
			}

			@Override
			public void onConfigResult(LsDeviceInfo deviceInfo, DeviceConfigState state, int errorCode) {
				// errorCode is printed next to the state so a failed configuration shows its code.
				System.out.println("config result: " + state + " code " + errorCode);
			}
		});
		// The same SSID and password go both to the connection's setters and to the queue that
		// QueueFactory builds; keep the two in step when changing either one.
		connection.setWifiSsid("HomeNet");
		connection.setWifiPassword("12345678");
		connection.connectDevice(mac, QueueFactory.createWifiQueue("HomeNet", "12345678"), DeviceState.CONFIG_WIFI_PASSWORD);
		// Idling the main looper runs the connect and the queued writes, so the loop below has
		// writes to list.
		shadowOf(Looper.getMainLooper()).idle();

		// The writes are listed before the device answers, so the list shows only what the device
		// received before its reply.
		for (SimulatedBleDevice.Write write : device.getWrites()) {
			System.out.println("device received on " + UuidFormatter.toShortString(write.characteristic) + ": "
					+ ByteFormatter.toHexString(write.value));
		}
		// the device answers: 81 00, configured
		device.sendNotification(BleGattUuids.UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID, new byte[] { (byte) 0x81, 0x00 });
	}
}
