/*
 * Drives one data sync of a simulated A3 scale end to end under Robolectric. The test builds the
 * scale's GATT characteristics, describes it to the data-sync manager in an LsDeviceInfo and
 * registers a callback that prints each report. It then starts the sync and has the scale
 * advertise, notify and finally drop its link. Between these steps it idles the loopers by hand,
 * because posted library work runs only when a looper is idled. Last, it prints what the scale was
 * sent.
 */
package com.calrovia.ble.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrovia.ble.DeviceDataCallback;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.WeightData_A3;
import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.DataSyncingState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProductUserInfoType;
import com.calrovia.ble.callback2.DeviceManager;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;
import com.calrovia.ble.stubs.SimulatedBleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host app's part of a data sync: bind a scale (here the simulated A3 scale in stubs/) to the
 * library's DeviceManager and start the sync; the library scans, finds the scale, connects it
 * with its session and hands back what the scale sends. The example prints that.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSyncExample {

	@Test
	public void syncAScale() {
		// The same address goes to the simulated scale and to the LsDeviceInfo below. It is the
		// only thing that ties the advertising device to the device the manager is told to sync.
		String mac = "00:11:22:33:44:56";
		// The property values are Android's BluetoothGattCharacteristic flags: 0x08 is
		// PROPERTY_WRITE, for the command characteristic the library writes to, and 0x20 is
		// PROPERTY_INDICATE, for the two characteristics the scale pushes data on.
		SimulatedBleDevice scale = new SimulatedBleDevice(mac)
				.addCharacteristic(BleGattUuids.FAT_SCALE_A3_SERVICE_UUID, BleGattUuids.DOWNLOAD_INFORMATION_OR_COMMAND_CHARACTERISTIC_UUID, 0x08, null)
				.addCharacteristic(BleGattUuids.FAT_SCALE_A3_SERVICE_UUID, BleGattUuids.UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID, 0x20, null)
				.addCharacteristic(BleGattUuids.FAT_SCALE_A3_SERVICE_UUID, BleGattUuids.WEIGHT_SCALE_MEASUREMENT_UUID, 0x20, null);

		LsDeviceInfo info = new LsDeviceInfo();
		info.setMacAddress(mac);
		// "02" is the fat-scale kind and "A3" the protocol name, as LsDeviceInfo documents them.
		// The password is four bytes written as hex text.
		info.setDeviceType("02");
		info.setProtocolType("A3");
		info.setPassword("01020304");
		DeviceManager manager = DeviceManager.getInstance();
		manager.initialize(RuntimeEnvironment.getApplication());
		// The callback is set before addMeasureDevice and startDataSync, so reports made from the
		// very start of the sync already have a receiver.
		manager.setDeviceDataCallback(new DeviceDataCallback() {
			@Override
			public void onHistoryDataNotify(String address, DataSyncingState state, int progress) {
				System.out.println("history sync: " + address + " " + state + " " + progress + "%");
			}

			@Override
			public void onReceivePedometerMeasureData(Object data, PacketProfile profile, String srcData) {
				// Weight readings arrive parsed as WeightData_A3 and are printed field by field.
				// Any other payload is printed as its profile and source hex, which prints as
				// "null" when the sender kept no source bytes.
				if (data instanceof WeightData_A3) {
					WeightData_A3 weight = (WeightData_A3) data;
					System.out.println("weight: " + weight.getWeight() + " kg, impedance " + weight.getImpedance() + " ohm");
				} else {
					System.out.println("data: " + profile + " " + srcData);
				}
			}

			@Override
			public void onDeviceConnectStateChange(String address, DeviceConnectState state) {
				System.out.println("connect state: " + address + " " + state);
			}

			@Override
			public void onReceiveDeviceInfo(LsDeviceInfo deviceInfo) {
				// getModelNumber is null until the device information service has been read, and
				// string concatenation then prints "null".
				System.out.println("device info: " + deviceInfo.getMacAddress() + " model " + deviceInfo.getModelNumber());
			}

			@Override
			public void onDeviceConfigInfoSettingSuccess(String address, String deviceId, ProductUserInfoType type) {
				System.out.println("written to " + address + ": " + type);
			}

			@Override
			public void onCallerServiceStateChange(String address, CallerServiceState state) {
				System.out.println("call service: " + address + " " + state);
			}

			@Override
			public void onReceiveUserInfo(WeightUserInfo userInfo) {
				System.out.println("scale user: " + userInfo.getDeviceId());
			}

			@Override
			public void onWeightScaleInfoUpdate(Object property, PacketProfile type, String srcData) {
				System.out.println("scale property: " + type + " " + property);
			}
		});
		manager.addMeasureDevice(info);
		manager.startDataSync(false);

		// the scale advertises; the library finds it and connects
		scale.advertise(-60);
		// Idling the main looper runs the posted scan result and the connect before the scale
		// sends anything. Notifications sent before that would reach a scale that the library has
		// not connected yet.
		shadowOf(Looper.getMainLooper()).idle();
		// the scale sends its random number 11223344, then 70 kg (2024-03-05 08:30:00, 450 ohm)
		scale.sendNotification(BleGattUuids.UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID, ByteFormatter.hexToBytes("A111223344"));
		scale.sendNotification(BleGattUuids.WEIGHT_SCALE_MEASUREMENT_UUID, ByteFormatter.hexToBytes("12B036E8070305081E00F401C201"));
		// After both notifications, every looper is run so the library can parse them and post its
		// replies. Only then does getWrites hold what the library sent back.
		runLibraryThreads();
		for (SimulatedBleDevice.Write write : scale.getWrites()) {
			System.out.println("scale received on " + UuidFormatter.toShortString(write.characteristic) + ": "
					+ ByteFormatter.toHexString(write.value));
		}
		// Dropping the link and then running the loopers lets the disconnect be reported through
		// onDeviceConnectStateChange before stopDataSync ends the sync.
		scale.dropLink();
		runLibraryThreads();
		manager.stopDataSync();
	}

	/** Lets the library's threads (a session's, the main one) run what is posted to them. */
	private static void runLibraryThreads() {
		// Each looper Robolectric knows is idled in turn, so a session's own thread also runs what
		// was posted to it.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		// The main looper is idled once more after the loop, because a background looper idled
		// later in the loop may have posted callbacks to the main thread after it was already
		// drained.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
