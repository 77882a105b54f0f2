package com.calrovia.ble.protocol.worker;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.config2.BleConstants;
import com.calrovia.ble.config2.GattUuids;
import com.calrovia.ble.config2.protocol.ActionEvent;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.core.BleSessionManager;
import com.calrovia.ble.core.retry.ConnectionRetryStore;
import com.calrovia.ble.dfu.UpgradeCallback;
import com.calrovia.ble.gatt.GattExceptionHandler;
import com.calrovia.ble.gatt.callback.BleDeviceManager;
import com.calrovia.ble.gatt.info.GattMessage;
import com.calrovia.ble.gatt.info.GattServiceInfo;
import com.calrovia.ble.protocol.handler.ProtocolHandler;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.push.setting.BasePushMessage;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.sleep.UuidFormatter;

import java.nio.charset.Charset;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

/**
 * Base of a device session: it runs a QueueFactory queue of steps over the link of its GATT
 * engine and hands the link's events to the session's ConnectStateListener. A session connects
 * through connect(mac, steps, listener, state), moves on with nextStep(), and decides itself when
 * it is connected (CONNECTED_SUCCESS), when to reconnect and when to give up; the caller hears of
 * it through the session's BleEventCallback.
 */
public abstract class BaseConnection extends BleDeviceManager implements ProtocolHandler {

	/** The session's key: the device's MAC address. */
	public String macAddress;
	public LsDeviceInfo deviceInfo;
	public DeviceConnectState connectState;
	/** What the session does with the device; a connect is taken only while it is FREE. */
	public DeviceState deviceState;
	public ConnectStep currentStep;
	/** The step items still to run: a copy of the queue the connect was given. */
	public Queue stepQueue;
	/** The step item running, with the bytes it writes. */
	public ActionEvent currentItem;
	public int reconnectCount;
	/** The device's characteristics are enabled on the present link (ENABLE_DONE came). */
	public boolean characteristicsEnabled;
	/** The protocol command of the running exchange, null when none has started on the link. */
	public String protocolCommand;
	/** Runs reconnect(); the sessions post it after a lost link. */
	public Runnable reconnectTask = new Runnable() {
		@Override
		public void run() {
			reconnect();
		}
	};
	protected BleEventCallback eventCallback;
	protected BleEventCallback pushCallback;
	protected DeviceUpgradeStatus upgradeStatus;
	protected ConnectStateListener connectListener;
	protected boolean disconnectRequested;
	private boolean released;
	/** The kinds of characteristic operations (read, enable, disable) whose end is still to report. */
	private final Set<CharacteristicStatus> openBatches = EnumSet.noneOf(CharacteristicStatus.class);
	private final Runnable connectTimeoutTask = new Runnable() {
		@Override
		public void run() {
			printLogMessage(getGeneralLogInfo(macAddress, "connect timeout, " + getSessionInfo(), LogEventType.Connect_Timeout, null, false));
			handleConnectTimeout();
		}
	};

	public BaseConnection(String macAddress) {
		super(macAddress);
		this.macAddress = macAddress;
	}

	public void initialize(String macAddress, LsDeviceInfo deviceInfo, Context context) {
		this.macAddress = macAddress;
		this.deviceInfo = deviceInfo;
		this.context = context;
		BleSessionManager.getInstance().init(context);
		this.connectState = DeviceConnectState.UNKNOWN;
		this.deviceState = DeviceState.FREE;
		this.currentStep = ConnectStep.FREE;
	}

	/** Connects to the device at this address and runs the steps, for the given purpose. */
	public abstract void connect(String macAddress, Queue steps, DeviceState state);

	/** Connects to a device the phone already has (a scan result, say) and runs the steps. */
	public abstract void connectDevice(BluetoothDevice device, Queue steps, boolean flag, DeviceState state);

	/** The caller ends the session: the link is taken down. */
	public abstract void disconnect();

	/** Sends the caller's message (a setting, a read request) to the device. */
	public abstract void onPushMessage(BasePushMessage message);

	/** Handles the messages posted to the session's handler, on its thread. */
	protected abstract void handleMessage(Message message);

	/** Connects again after a lost link; run by reconnectTask. */
	protected abstract void reconnect();

	/** The link was not ready CONNECT_TIMEOUT after the connect. */
	protected abstract void handleConnectTimeout();

	/** A read got no answer, even when sent again. */
	protected abstract void onReadCharacterTimeout(GattMessage message);

	/** A write got no answer, even when sent again. */
	protected abstract void onWriteTimeout(GattMessage message);

	/** Enabling or disabling a characteristic got no answer, even when sent again. */
	protected abstract void onIndicateTimeout(GattMessage message);

	public String getDeviceId() {
		return macAddress;
	}

	public void setEventCallback(BleEventCallback callback) {
		this.eventCallback = callback;
	}

	public BleEventCallback getEventCallback() {
		return eventCallback;
	}

	/** The listener of the results of pushed messages (onPacketProfileChanged, ...). */
	public void setPushCallback(BleEventCallback callback) {
		this.pushCallback = callback;
	}

	public BleEventCallback getPushCallback() {
		return pushCallback;
	}

	public int getReconnectCount() {
		return reconnectCount;
	}

	public DeviceConnectState getConnectState() {
		return connectState;
	}

	public DeviceUpgradeStatus getUpgradeStatus() {
		return upgradeStatus;
	}

	@Override
	public LsDeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	@Override
	public boolean isActive() {
		return !released;
	}

	/** Ends the session for good: its link is closed and its thread stops. */
	public void releaseResources() {
		stopTimers();
		closeGatt();
		released = true;
		handlerThread.quitSafely();
	}

	/**
	 * Starts a connect: the steps are copied (the first, CONNECT_DEVICE, is the current step) and
	 * the listener gets the link's events from now on.
	 */
	protected void connect(String macAddress, Queue steps, ConnectStateListener listener, DeviceState state) {
		this.deviceState = state;
		this.connectListener = listener;
		this.stepQueue = new LinkedList(steps);
		this.currentItem = (ActionEvent) stepQueue.poll();
		this.currentStep = currentItem == null ? null : currentItem.getStep();
		this.disconnectRequested = false;
		this.characteristicsEnabled = false;
		this.openBatches.clear();
		setConnectState(DeviceConnectState.CONNECTING);
		printLogMessage(getSupperLogInfo(macAddress, "connect device, " + getSessionInfo(), LogEventType.Operating_Msg, null, true));
		if (!connectGatt(macAddress, deviceInfo)) {
			printLogMessage(getGeneralLogInfo(macAddress, "connect request refused", LogEventType.Operating_Msg, null, false));
		}
	}

	/** Moves to the next step item and returns its step; null when none is left. */
	public ConnectStep nextStep() {
		ActionEvent item = stepQueue == null ? null : (ActionEvent) stepQueue.poll();
		if (item == null) {
			return null;
		}
		currentItem = item;
		currentStep = item.getStep();
		return currentStep;
	}

	/** Queues the bytes for the characteristic; sendNext sends what is queued. */
	protected synchronized void writeOrQueue(byte[] content, UUID serviceUuid, UUID characteristicUuid, int writeType,
			PacketProfile profile, CharacteristicWriteType type) {
		if (gatt == null || content == null) {
			printLogMessage(getGeneralLogInfo(macAddress, "failed to write " + UuidFormatter.format(characteristicUuid) + ", no link or no data",
					LogEventType.Write_Response, null, false));
			return;
		}
		queueWrite(content, serviceUuid, characteristicUuid, writeType, profile, type);
	}

	/**
	 * Reads the readable characteristics of these short names ("2A19"), or, for null, those of
	 * the device information service; READ_DONE follows the last. False when none is there.
	 */
	public boolean readCharacteristics(List<String> characteristics) {
		if (gattServiceInfo == null || !gattServiceInfo.hasReadCharacteristics()) {
			return false;
		}
		boolean queued = false;
		for (BluetoothGattCharacteristic characteristic : gattServiceInfo.getReadCharacteristics()) {
			boolean wanted = characteristics == null ? GattUuids.DEVICEINFO_SERVICE_UUID.equals(characteristic.getService().getUuid())
					: isNamed(characteristics, characteristic.getUuid());
			if (wanted) {
				queueRead(characteristic);
				queued = true;
			}
		}
		return startBatch(queued, CharacteristicStatus.READ_CHARACTERISTIC);
	}

	/**
	 * Enables notifications (indications, where the characteristic indicates) of the candidates
	 * named in the filter, or of all for a null filter; ENABLE_DONE follows the last. False when
	 * none is to be enabled.
	 */
	public boolean enableCharacteristics(List<String> filter, Queue<BluetoothGattCharacteristic> candidates) {
		return queueDescriptorWrites(filter, candidates, CharacteristicStatus.ENABLE_CHARACTERISTIC);
	}

	/** As enableCharacteristics, turning them off; DISABLE_DONE follows the last. */
	public boolean disableCharacteristics(List<String> filter, Queue<BluetoothGattCharacteristic> candidates) {
		return queueDescriptorWrites(filter, candidates, CharacteristicStatus.DISABLE_CHARACTERISTIC);
	}

	private boolean queueDescriptorWrites(List<String> filter, Queue<BluetoothGattCharacteristic> candidates, CharacteristicStatus action) {
		boolean queued = false;
		for (BluetoothGattCharacteristic characteristic : candidates == null ? new LinkedList<BluetoothGattCharacteristic>() : candidates) {
			if (filter == null || isNamed(filter, characteristic.getUuid())) {
				queueDescriptorWrite(characteristic, action);
				queued = true;
			}
		}
		return startBatch(queued, action);
	}

	private boolean startBatch(boolean queued, CharacteristicStatus action) {
		if (queued) {
			openBatches.add(action);
			sendNext();
		}
		return queued;
	}

	private static boolean isNamed(List<String> names, UUID uuid) {
		for (String name : names) {
			if (name != null && name.equalsIgnoreCase(UuidFormatter.toShortString(uuid))) {
				return true;
			}
		}
		return false;
	}

	/** Stores a value read from the device information service in deviceInfo. */
	public void handleDeviceInfo(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
		if (data == null || deviceInfo == null || !GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUuid)) {
			return;
		}
		String value = new String(data, Charset.forName("UTF-8")).trim();
		if (BleGattUuids.DEVICEINFO_SERVICE_MANUFACTURER_CHARACTERISTIC_UUID.equals(characteristicUuid)) {
			deviceInfo.setManufactureName(value);
		} else if (BleGattUuids.DEVICEINFO_SERVICE_MODEL_CHARACTERISTIC_UUID.equals(characteristicUuid)) {
			deviceInfo.setModelNumber(value);
		} else if (BleGattUuids.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID.equals(characteristicUuid)) {
			deviceInfo.setDeviceSn(value);
		} else if (BleGattUuids.DEVICEINFO_SERVICE_HARDWARE_REVISION_CHARACTERISTIC_UUID.equals(characteristicUuid)) {
			deviceInfo.setHardwareVersion(value);
		} else if (BleGattUuids.DEVICEINFO_SERVICE_FIRMWARE_REVISION_CHARACTERISTIC_UUID.equals(characteristicUuid)) {
			deviceInfo.setFirmwareVersion(value);
		} else if (BleGattUuids.DEVICEINFO_SERVICE_SOFTWARE_REVISION_CHARACTERISTIC_UUID.equals(characteristicUuid)) {
			deviceInfo.setSoftwareVersion(value);
		}
	}

	/** The device serves its device information and the session does not know its firmware yet. */
	public boolean needsDeviceInfo() {
		return gattServiceInfo != null && gattServiceInfo.getGattServices().contains(GattUuids.DEVICEINFO_SERVICE_UUID)
				&& deviceInfo != null && TextUtils.isEmpty(deviceInfo.getFirmwareVersion());
	}

	/** Records the state; the session tells its listener what it wants to. */
	public void setConnectState(DeviceConnectState state) {
		this.connectState = state;
	}

	/**
	 * The session gives the link up (a step it cannot run, say): the link is taken down as asked
	 * for, so that it is not connected again, and closed; the session is free again.
	 */
	@Override
	public void notifyDisconnect(DisconnectStatus status) {
		printLogMessage(getGeneralLogInfo(macAddress, "disconnect device, status=" + status + "; " + getSessionInfo(), LogEventType.Request_Disconnect, null, true));
		stopTimers();
		disconnectGatt();
		closeGatt();
		deviceState = DeviceState.FREE;
	}

	/** Stops the connect timeout and a pending reconnect. */
	public void stopTimers() {
		handler.removeCallbacks(connectTimeoutTask);
		handler.removeCallbacks(reconnectTask);
	}

	/** Drops everything posted to the session's handler (timeouts, a reconnect, data not yet handled). */
	public void clearCallbacks() {
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Takes the link down as asked for: the DISCONNECTED that follows is no lost link. A link that
	 * is not up (a connect still pending, or one already lost) is closed instead.
	 */
	public void disconnectGatt() {
		disconnectRequested = true;
		if (linkUp) {
			disconnectLink();
		} else {
			closeGatt();
		}
	}

	public boolean isDisconnectRequested() {
		return disconnectRequested;
	}

	/**
	 * Whether another reconnect is allowed: a device with a retry record may reconnect maxCount
	 * times, any other maxWaitTime times (see ConnectionRetryStore).
	 */
	public boolean checkReconnectLimit(int maxCount, int maxWaitTime) {
		int limit = ConnectionRetryStore.getInstance().getRecord(macAddress) != null ? maxCount : maxWaitTime;
		return reconnectCount < limit;
	}

	/** When the link last came up, "yyyy-MM-dd HH:mm:ss"; "0" before it ever did. */
	public String getLastCacheTime() {
		return lastConnectTime <= 0 ? "0" : UuidFormatter.formatTime(lastConnectTime);
	}

	/** Clears what the last link left: pending operations, services, enabled characteristics. */
	public void resetConnection() {
		eventQueue.clear();
		openBatches.clear();
		gattServiceInfo = null;
		characteristicsEnabled = false;
		waitingReply = false;
		protocolCommand = null;
	}

	/** The session's state for a log line. */
	public String getSessionInfo() {
		return "device=" + macAddress + "; state=" + deviceState + "; step=" + currentStep + "; connect=" + connectState
				+ "; reconnect=" + reconnectCount;
	}

	@Override
	protected String getStatusText() {
		return "step=" + currentStep + "; connect=" + connectState;
	}

	@Override
	public void processMessage(Message msg) {
		handleMessage(msg);
	}

	/**
	 * A connect attempt starts: it has CONNECT_TIMEOUT to get ready, the listener starts afresh
	 * and the connection-failure watch times it.
	 */
	@Override
	public void onStart() {
		GattExceptionHandler.getInstance().onGattConnected(deviceInfo, gatt, this);
		handler.removeCallbacks(connectTimeoutTask);
		handler.postDelayed(connectTimeoutTask, BleConstants.CONNECT_TIMEOUT);
		if (connectListener != null) {
			connectListener.onDeviceReady(macAddress);
		}
	}

	/** The link's gatt is closed: its connect timeout no longer applies. */
	@Override
	public void onStop() {
		handler.removeCallbacks(connectTimeoutTask);
	}

	/** The operation is given up: the session hears of it by its kind, then the queue goes on. */
	@Override
	protected void cancelRequest(GattMessage message) {
		finishRequest(message);
		printLogMessage(getGeneralLogInfo(macAddress, "failed >> " + message.toDetailString(), LogEventType.Warning_Message, null, false));
		CharacteristicStatus action = message.getAction();
		if (action == CharacteristicStatus.READ_CHARACTERISTIC) {
			onReadCharacterTimeout(message);
		} else if (action == CharacteristicStatus.WRITE_CHARACTERISTIC) {
			onWriteTimeout(message);
		} else {
			onIndicateTimeout(message);
		}
		endBatch(action, false, message.getServiceUuid(), message.getCharacteristicUuid());
		sendNext();
	}

	/** When the last queued operation of a batch is answered, the listener hears that the batch is done. */
	private void endBatch(CharacteristicStatus action, boolean success, UUID serviceUuid, UUID characteristicUuid) {
		CharacteristicStatus done = action == CharacteristicStatus.READ_CHARACTERISTIC ? CharacteristicStatus.READ_DONE
				: action == CharacteristicStatus.ENABLE_CHARACTERISTIC ? CharacteristicStatus.ENABLE_DONE
				: action == CharacteristicStatus.DISABLE_CHARACTERISTIC ? CharacteristicStatus.DISABLE_DONE : null;
		if (done == null || eventQueue.contains(action) || !openBatches.remove(action)) {
			return;
		}
		if (connectListener != null) {
			connectListener.onCharacteristicStatus(done, success, serviceUuid, characteristicUuid);
		}
	}

	/** The link came up (services are then discovered), failed or went down; the connection-failure watch hears of it. */
	@Override
	protected void onConnectionChanged(BluetoothGatt gatt, DeviceConnectState state, int status, int newState) {
		GattExceptionHandler.getInstance().onGattStatusChanged(gatt, status, newState, this);
		if (connectListener == null) {
			return;
		}
		connectListener.onConnectStateChanged(macAddress, state);
		if (DeviceConnectState.CONNECTED_GATT == state && gatt != null) {
			gatt.discoverServices();
		}
	}

	/** Services found: the connect is no longer timed. Incomplete services take the link down. */
	@Override
	protected void onServicesResult(BluetoothGatt gatt, int status, GattServiceInfo serviceInfo) {
		if (serviceInfo == null || !serviceInfo.getDiscoveredSucceed()) {
			printLogMessage(getGeneralLogInfo(macAddress, "failed to discover services, status=" + status, LogEventType.Discover_Service, null, false));
			disconnectLink();
			return;
		}
		handler.removeCallbacks(connectTimeoutTask);
		if (connectListener != null) {
			connectListener.onServicesDiscovered(serviceInfo);
		}
	}

	@Override
	protected void onReadResult(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
		if (connectListener != null) {
			connectListener.onDeviceInfoRead(serviceUuid, characteristicUuid, data);
		}
		endBatch(CharacteristicStatus.READ_CHARACTERISTIC, true, serviceUuid, characteristicUuid);
	}

	@Override
	protected void onWriteResult(UUID serviceUuid, UUID characteristicUuid, byte[] data, CharacteristicWriteType type) {
		if (connectListener != null) {
			connectListener.onDataReceived(serviceUuid, characteristicUuid, data, type);
		}
	}

	/** A notification with no bytes was already logged as failed and goes no further. */
	@Override
	protected void onChangedResult(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
		if (connectListener != null && data != null && data.length > 0) {
			connectListener.onNotifyData(serviceUuid, characteristicUuid, data);
		}
	}

	@Override
	protected void onDescriptorResult(CharacteristicStatus action, UUID serviceUuid, UUID characteristicUuid) {
		if (connectListener != null) {
			connectListener.onCharacteristicStatus(action, true, serviceUuid, characteristicUuid);
		}
		endBatch(action, true, serviceUuid, characteristicUuid);
	}

	/** Data of a characteristic whose notifications the session can enable is the device's own. */
	@Override
	protected boolean handleReceivedData(UUID characteristicUuid, int status, byte[] data) {
		if (gattServiceInfo == null || !gattServiceInfo.hasEnableCharacteristics()) {
			return false;
		}
		for (BluetoothGattCharacteristic characteristic : gattServiceInfo.getEnableCharacteristics()) {
			if (characteristic.getUuid().equals(characteristicUuid)) {
				return true;
			}
		}
		return false;
	}

	/* Appended for the dfu upgraders (DeviceUpgrader, DeviceUpgrader2). */

	/** The listener of the firmware upgrade this connection runs. */
	private UpgradeCallback upgradeCallback;

	public void setUpgradeCallback(UpgradeCallback callback) {
		this.upgradeCallback = callback;
	}

	public UpgradeCallback getUpgradeCallback() {
		return upgradeCallback;
	}

	/* Appended for the 001 pedometer session. */

	/** Takes the GATT operations still queued on the link off it, the current one first, in order. */
	public Queue<GattMessage> getMessageQueue() {
		Queue<GattMessage> messages = new LinkedList<GattMessage>();
		for (GattMessage message = pollMessage(true); message != null; message = pollMessage(true)) {
			messages.add(message);
		}
		return messages;
	}

	/** Forgets the GATT operations queued on the link. */
	public void clearMessageQueue() {
		eventQueue.clear();
	}
}
