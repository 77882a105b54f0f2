package com.calrovia.ble.connection;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A BLE device for the tests, on Robolectric's Bluetooth shadows: it serves one service, answers
 * connects (link up, or a failed attempt, status 133) through the session's own callback posted
 * to the main looper, records the characteristic writes ("8AB1 0107..."), and sends the bytes it is given.
 */
class GattDeviceStandIn {

	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	final List<String> writes = new CopyOnWriteArrayList<String>();
	final List<String> descriptorWrites = new CopyOnWriteArrayList<String>();
	final BluetoothDevice device;
	private final String address;
	private final BluetoothGattService service;
	private BluetoothGatt gatt;
	private BluetoothGattCallback session;
	private boolean failConnects;
	private boolean answerWrites = true;

	GattDeviceStandIn(String address, UUID serviceUuid) {
		this.address = address;
		this.service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		setBluetoothEnabled(true);
		this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
	}

	/** NOTIFY or INDICATE gives the characteristic a 0x2902 descriptor. */
	GattDeviceStandIn add(UUID uuid, int properties) {
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties, 0);
		if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
			ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		service.addCharacteristic(ch);
		return this;
	}

	void setBluetoothEnabled(boolean enabled) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
	}

	/** Later connect attempts fail (status 133) instead of bringing the link up. */
	void failConnects() {
		failConnects = true;
	}

	/** false: writes are recorded but never acknowledged. */
	void answerWrites(boolean answer) {
		answerWrites = answer;
	}

	void dropLink() {
		shadowOf(gatt).notifyDisconnection(address);
	}

	void notify(UUID uuid, byte[] value) {
		BluetoothGattCharacteristic ch = service.getCharacteristic(uuid);
		ch.setValue(value);
		session.onCharacteristicChanged(gatt, ch, value);
	}

	BluetoothGatt gatt() {
		return gatt;
	}

	private void onConnectGatt(final BluetoothGatt newGatt) {
		gatt = newGatt;
		final ShadowBluetoothGatt shadow = shadowOf(newGatt);
		shadow.addDiscoverableService(service);
		for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
			shadow.allowCharacteristicNotification(ch);
		}
		session = shadow.getGattCallback();
		shadow.setGattCallback(new Recorder());
		new Handler(Looper.getMainLooper()).post(() -> {
			if (failConnects) {
				session.onConnectionStateChange(newGatt, 133, BluetoothGatt.STATE_DISCONNECTED);
			} else {
				shadow.notifyConnection(address);
			}
		});
	}

	/** Passes the shadows' callbacks on to the session, recording its writes. */
	private class Recorder extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			session.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			session.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			writes.add(UuidFormatter.toShortString(ch.getUuid()) + " " + ByteFormatter.toHexString(ch.getValue()));
			if (answerWrites) {
				session.onCharacteristicWrite(g, ch, status);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			descriptorWrites.add(ByteFormatter.toHexString(descriptor.getValue()));
			session.onDescriptorWrite(g, descriptor, status);
		}
	}
}
