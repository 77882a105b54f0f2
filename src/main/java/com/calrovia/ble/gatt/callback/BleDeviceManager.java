package com.calrovia.ble.gatt.callback;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.config2.GattUuids;
import com.calrovia.ble.core.BleSessionManager;
import com.calrovia.ble.gatt.info.BaseGattCallback;
import com.calrovia.ble.gatt.info.GattMessage;
import com.calrovia.ble.gatt.info.GattServiceInfo;
import com.calrovia.ble.protocol.packet.BleCommand;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.state.BleStateManager;

import java.util.Arrays;
import java.util.UUID;

/**
 * The GATT engine of one device link: it opens the link with its GattCallback, keeps the link's
 * BluetoothGatt and discovered services, and runs the link's reads, writes and descriptor writes
 * one at a time from its PendingEventQueue. The callback's results go to the BaseGattHandler
 * hooks; its own work runs on a HandlerThread of its own.
 */
public abstract class BleDeviceManager extends BaseGattHandler implements EventListener {

	/** The most bytes one characteristic write carries. */
	private static final int MAX_WRITE_LENGTH = 20;

	/** The gatt the connect request returned. */
	public BluetoothGatt gatt;
	/** The gatt of the latest callback. */
	public BluetoothGatt currentGatt;
	public String logTag;
	public String deviceAddress;
	/** When the link last came up (System.currentTimeMillis), 0 before. */
	public long lastConnectTime;
	public GattServiceInfo gattServiceInfo;
	public PendingEventQueue eventQueue;
	/** A write went out and the device has not notified since. */
	public boolean waitingReply;
	public HandlerThread handlerThread;
	public Handler handler;
	protected Context context;
	/** The link of the running connect came up (and has not gone down since). */
	protected boolean linkUp;
	protected final BaseGattCallback gattCallback = new GattCallback(this);
	/** The operation already sent a second time after a timeout. */
	private GattMessage retriedMessage;

	public BleDeviceManager(String tag) {
		this.logTag = tag;
		this.handlerThread = new HandlerThread("BleDeviceManager[" + tag + "]");
		this.handlerThread.start();
		this.handler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				processMessage(msg);
			}
		};
		this.eventQueue = new PendingEventQueue(tag, handler, this);
	}

	static void handleConnected(BleDeviceManager manager, BluetoothGatt gatt, int status, int newState) {
		manager.linkUp = true;
		manager.onConnectionChanged(gatt, DeviceConnectState.CONNECTED_GATT, status, newState);
	}

	/** A link that was up went down; one that never came up failed. */
	static void handleDisconnected(BleDeviceManager manager, BluetoothGatt gatt, int status, int newState) {
		DeviceConnectState state = manager.linkUp ? DeviceConnectState.DISCONNECTED : DeviceConnectState.CONNECTED_FAILED;
		manager.linkUp = false;
		manager.eventQueue.clear();
		manager.waitingReply = false;
		manager.onConnectionChanged(gatt, state, status, newState);
	}

	/** New services replace the old ones: what was queued for the old ones is dropped. */
	static void prepareServices(BleDeviceManager manager) {
		manager.eventQueue.clear();
		manager.waitingReply = false;
	}

	static GattMessage getCurrentMessage(BleDeviceManager manager) {
		return manager.eventQueue.currentEvent;
	}

	static void handleDescriptorResult(BleDeviceManager manager, CharacteristicStatus action, UUID serviceUuid, UUID characteristicUuid) {
		manager.onDescriptorResult(action, serviceUuid, characteristicUuid);
	}

	/** Starts a connect attempt (onStart) and asks for a link to the device; false when the request is refused. */
	protected boolean connectGatt(String macAddress, LsDeviceInfo deviceInfo) {
		this.deviceAddress = macAddress;
		this.linkUp = false;
		onStart();
		BluetoothDevice device = BleStateManager.getInstance().getRemoteDevice(macAddress);
		BleSessionManager.getInstance().connect(macAddress, deviceInfo, device, gattCallback);
		return gatt != null;
	}

	/** Takes the link down (or cancels the pending connect); the callback reports it. */
	protected void disconnectLink() {
		BleSessionManager.getInstance().disconnect(gatt, deviceAddress, true);
	}

	/** Drops the link's pending operations and releases its gatt, which then reports nothing more. */
	public void closeGatt() {
		eventQueue.clear();
		waitingReply = false;
		if (gatt != null || deviceAddress != null) {
			BleSessionManager.getInstance().close(deviceAddress, gatt, true);
		}
		gatt = null;
		currentGatt = null;
		linkUp = false;
		onStop();
	}

	/** The head of the queue (the current operation or the next); remove takes it off. */
	public GattMessage pollMessage(boolean remove) {
		return remove ? eventQueue.poll() : eventQueue.peek();
	}

	/** Sends the head of the queue, unless an operation is still waiting for its callback. */
	public void sendNext() {
		if (!eventQueue.startHead()) {
			return;
		}
		GattMessage message = eventQueue.peek();
		if (message != null && !perform(message)) {
			cancelRequest(message);
		}
	}

	/** Queues a read of the characteristic. */
	protected void queueRead(BluetoothGattCharacteristic characteristic) {
		GattMessage message = new GattMessage(gatt);
		message.setCharacteristic(characteristic);
		message.setAction(CharacteristicStatus.READ_CHARACTERISTIC);
		eventQueue.add(message);
	}

	/** Queues the descriptor write that turns the characteristic's notifications on (ENABLE_CHARACTERISTIC) or off. */
	protected void queueDescriptorWrite(BluetoothGattCharacteristic characteristic, CharacteristicStatus action) {
		GattMessage message = new GattMessage(gatt);
		message.setCharacteristic(characteristic);
		message.setAction(action);
		eventQueue.add(message);
	}

	/** Queues the bytes as writes of at most 20 bytes each; writeType 1 writes without response. */
	protected void queueWrite(byte[] content, UUID serviceUuid, UUID characteristicUuid, int writeType,
			PacketProfile profile, CharacteristicWriteType type) {
		for (int start = 0; content != null && start < content.length; start += MAX_WRITE_LENGTH) {
			BleCommand command = new BleCommand();
			command.setServiceUuid(serviceUuid);
			command.setCharacteristicUuid(characteristicUuid);
			command.setWriteType(writeType);
			command.setPacketData(ByteFormatter.toHexString(Arrays.copyOfRange(content, start, Math.min(start + MAX_WRITE_LENGTH, content.length))));
			command.setPacketProfile(profile);
			command.setPacketFormat(type);
			GattMessage message = new GattMessage(gatt, command);
			message.setAction(CharacteristicStatus.WRITE_CHARACTERISTIC);
			eventQueue.add(message);
		}
	}

	/** Starts the message's GATT operation; false when there is nothing to run it on or the stack refuses it. */
	private boolean perform(GattMessage message) {
		BluetoothGatt target = message.getGatt() != null ? message.getGatt() : gatt;
		BluetoothGattCharacteristic characteristic = message.getCharacteristic();
		if (target == null || characteristic == null) {
			return false;
		}
		switch (message.getAction()) {
		case READ_CHARACTERISTIC:
			return target.readCharacteristic(characteristic);
		case WRITE_CHARACTERISTIC:
			characteristic.setValue(ByteFormatter.hexToBytes(message.getDataPacket().getPacketData()));
			waitingReply = true;
			return target.writeCharacteristic(characteristic);
		case ENABLE_CHARACTERISTIC:
		case DISABLE_CHARACTERISTIC:
			boolean enable = message.getAction() == CharacteristicStatus.ENABLE_CHARACTERISTIC;
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattUuids.DESCRIPTOR_UUID);
			if (descriptor == null || !target.setCharacteristicNotification(characteristic, enable)) {
				return false;
			}
			if (!enable) {
				descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			} else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			} else {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}
			return target.writeDescriptor(descriptor);
		default:
			return false;
		}
	}

	@Override
	public void onEventResult(GattMessage message, boolean processed) {
		if (processed) {
			completeRequest(message);
		} else {
			finishRequest(message);
		}
	}

	/** An operation got no callback in time: it is sent once more, then given up. */
	@Override
	public void onEventTimeout(GattMessage message) {
		if (message != retriedMessage) {
			retriedMessage = message;
			retryRequest(message);
		} else {
			cancelRequest(message);
		}
	}

	/** The operation's callback came: nothing waits for it any more. */
	@Override
	protected void completeRequest(GattMessage message) {
		if (message == retriedMessage) {
			retriedMessage = null;
		}
		printLogMessage(getGeneralLogInfo(logTag, "done >> " + message.toDetailString(), LogEventType.Gatt_Message, null, true));
	}

	/** The operation leaves the queue without an answer. */
	@Override
	protected void finishRequest(GattMessage message) {
		eventQueue.drop(message);
		if (message == retriedMessage) {
			retriedMessage = null;
		}
	}

	/** Runs the current operation again, timed afresh; it is given up when the stack refuses it. */
	@Override
	protected void retryRequest(GattMessage message) {
		eventQueue.requeue(message);
		printLogMessage(getGeneralLogInfo(logTag, "retry >> " + message.toDetailString(), LogEventType.Warning_Message, null, false));
		sendNext();
	}

	@Override
	protected void updateGatt(BluetoothGatt gatt) {
		this.currentGatt = gatt;
	}

	@Override
	protected String getAddressText() {
		return deviceAddress;
	}

	@Override
	protected void logInfo(String message) {
		printLogMessage(getGeneralLogInfo(logTag, message, LogEventType.Gatt_Message, null, true));
	}

	@Override
	protected void logError(String error) {
		printLogMessage(getGeneralLogInfo(logTag, error, LogEventType.Warning_Message, null, false));
	}
}
