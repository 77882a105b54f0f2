package com.calrovia.ble.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for a real BLE peripheral (a fitness device), which cannot run here: it drives
 * Robolectric's Bluetooth shadows so that {@code connectGatt} on the BluetoothDevice of its
 * address answers like that device. It serves the services it is given, lets notifications be
 * enabled on them, completes the link through the session's own BluetoothGattCallback (posted
 * to the main looper: idle it), and records what the session writes. It sends only the bytes
 * its caller hands it.
 */
public class SimulatedBleDevice {

	/** The Client Characteristic Configuration descriptor, 0x2902. */
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** One write the session made: the characteristic written (for a descriptor, its owner) and the bytes. */
	public static class Write {
		public final UUID characteristic;
		public final byte[] value;

		Write(UUID characteristic, byte[] value) {
			this.characteristic = characteristic;
			this.value = value == null ? null : value.clone();
		}
	}

	private final String address;
	private final BluetoothDevice device;
	private final Map<UUID, BluetoothGattService> services = new LinkedHashMap<UUID, BluetoothGattService>();
	private final List<Write> writes = new ArrayList<Write>();
	private final List<Write> descriptorWrites = new ArrayList<Write>();
	private BluetoothGatt gatt;
	private BluetoothGattCallback sessionCallback;
	private int connectStatus = BluetoothGatt.GATT_SUCCESS;
	private boolean answerWrites = true;

	/** A device at this address (upper case, with colons); turns the phone's adapter on. */
	public SimulatedBleDevice(String address) {
		this.address = address;
		setBluetoothEnabled(true);
		this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
	}

	/**
	 * Adds a characteristic (and its service, the first time that is named). NOTIFY or INDICATE
	 * gives it a 0x2902 descriptor; a non-null value is what a read of it answers.
	 */
	public SimulatedBleDevice addCharacteristic(UUID service, UUID characteristic, int properties, byte[] value) {
		BluetoothGattService gattService = services.get(service);
		if (gattService == null) {
			gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			services.put(service, gattService);
		}
		int permissions = 0;
		if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
			permissions |= BluetoothGattCharacteristic.PERMISSION_READ;
		}
		if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
			permissions |= BluetoothGattCharacteristic.PERMISSION_WRITE;
		}
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(characteristic, properties, permissions);
		if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
			ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		if (value != null) {
			ch.setValue(value);
		}
		gattService.addCharacteristic(ch);
		return this;
	}

	/** Turns the phone's Bluetooth adapter on or off. */
	public void setBluetoothEnabled(boolean enabled) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
	}

	/**
	 * Later connects fail with this GATT status (133, say) instead of bringing the link up; 0
	 * answers them again.
	 */
	public void failConnects(int gattStatus) {
		this.connectStatus = gattStatus;
	}

	/** false: later characteristic writes are recorded but never acknowledged. */
	public void answerWrites(boolean answer) {
		this.answerWrites = answer;
	}

	/** The BluetoothDevice of this address, as the library gets it from the adapter. */
	public BluetoothDevice getDevice() {
		return device;
	}

	/** The device drops the link: the session gets a disconnect through its callback. */
	public void dropLink() {
		shadowOf(gatt).notifyDisconnection(address);
	}

	/** The device notifies (or indicates) these bytes on the characteristic. */
	public void sendNotification(UUID characteristic, byte[] value) {
		BluetoothGattCharacteristic ch = null;
		for (BluetoothGattService service : services.values()) {
			if (ch == null) {
				ch = service.getCharacteristic(characteristic);
			}
		}
		if (ch == null) {
			throw new IllegalArgumentException("no characteristic " + characteristic);
		}
		ch.setValue(value);
		sessionCallback.onCharacteristicChanged(gatt, ch, value);
	}

	/** The characteristic writes the session made, in order. */
	public List<Write> getWrites() {
		return writes;
	}

	/** The descriptor writes the session made, in order, each named by its characteristic. */
	public List<Write> getDescriptorWrites() {
		return descriptorWrites;
	}

	/** Runs inside connectGatt: serve the services, put the recorder in front of the session's callback. */
	private void onConnectGatt(final BluetoothGatt newGatt) {
		this.gatt = newGatt;
		final ShadowBluetoothGatt shadow = shadowOf(newGatt);
		// The shadow keeps discoverable services in a HashSet; keep them in the order given.
		ReflectionHelpers.setField(shadow, "discoverableServices", new LinkedHashSet<BluetoothGattService>());
		for (BluetoothGattService service : services.values()) {
			shadow.addDiscoverableService(service);
			for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
				if (ch.getDescriptor(CCCD) != null) {
					shadow.allowCharacteristicNotification(ch);
				}
			}
		}
		sessionCallback = shadow.getGattCallback();
		shadow.setGattCallback(new Recorder(sessionCallback));
		new Handler(Looper.getMainLooper()).post(() -> {
			if (connectStatus == BluetoothGatt.GATT_SUCCESS) {
				shadow.notifyConnection(address);
			} else {
				sessionCallback.onConnectionStateChange(newGatt, connectStatus, BluetoothGatt.STATE_DISCONNECTED);
			}
		});
	}

	/** Forwards the callbacks the shadows make for the session's calls, recording its writes. */
	private class Recorder extends BluetoothGattCallback {
		private final BluetoothGattCallback session;

		Recorder(BluetoothGattCallback session) {
			this.session = session;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			session.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			session.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
			session.onCharacteristicRead(g, ch, value, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			writes.add(new Write(ch.getUuid(), ch.getValue()));
			if (answerWrites) {
				session.onCharacteristicWrite(g, ch, status);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			descriptorWrites.add(new Write(descriptor.getCharacteristic().getUuid(), descriptor.getValue()));
			session.onDescriptorWrite(g, descriptor, status);
		}
	}

	/**
	 * From now on the device refuses the characteristic writes of the present link: the phone's
	 * write request fails with this GATT status (3, write not permitted, say).
	 */
	public void refuseWrites(int gattStatus) {
		shadowOf(gatt).setWriteCharacteristicResult(gattStatus);
	}

	/**
	 * The device restarts (into its bootloader, say): it drops the link and its services are
	 * gone. Add those of its new mode before the phone connects again.
	 */
	public void restart() {
		dropLink();
		services.clear();
	}

	/** The device advertises once: every LE scan the phone runs gets it, at this RSSI. */
	public void advertise(int rssi) {
		BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		for (ScanCallback callback : new ArrayList<ScanCallback>(shadowOf(scanner).getScanCallbacks())) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos()));
		}
	}

	/** How many of the session's writes acknowledgeWrites has answered. */
	private int acknowledged;

	/**
	 * With answerWrites(false): the device now answers the writes it has not answered yet, in
	 * order, as a radio does after the call that made them has returned. Returns how many.
	 */
	public int acknowledgeWrites() {
		int start = acknowledged;
		for (int end = writes.size(); acknowledged < end; acknowledged++) {
			Write write = writes.get(acknowledged);
			BluetoothGattCharacteristic ch = null;
			for (BluetoothGattService service : services.values()) {
				if (ch == null) {
					ch = service.getCharacteristic(write.characteristic);
				}
			}
			ch.setValue(write.value);
			sessionCallback.onCharacteristicWrite(gatt, ch, BluetoothGatt.GATT_SUCCESS);
		}
		return acknowledged - start;
	}
}
