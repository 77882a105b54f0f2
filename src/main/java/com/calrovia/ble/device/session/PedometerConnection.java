/*
 * Runs one GATT session with a pedometer-style device: it connects or reconnects, walks the
 * ConnectStep flow held in measureHandler, and replies to packets for the A5 and WECHAT_* protocol
 * types. Incoming packets reach dispatchDataPackage, handleDataPackage or handleWechatPacket, and
 * each reply goes through sendPacket or sendPacketList onto the shared resultQueue. The head of
 * resultQueue is written whenever isWriting() is false, so writes go out one at a time. The same
 * session also serves voltage reads, realtime heart-rate notify toggling, push messages and
 * firmware upgrades. Connection flags are reset in connectDevice and released in
 * cleanupConnection, so every new attempt starts from the same state.
 */
package com.calrovia.ble.device.session;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.calrovia.ble.callback2.DeviceManager;
import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.OnDeviceReadListener;
import com.calrovia.ble.OnDeviceUpgradeListener;
import com.calrovia.ble.OnSettingListener;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.PedometerVoltage;
import com.calrovia.ble.bean.PhoneStateMessage;
import com.calrovia.ble.bean.SportNotify;
import com.calrovia.ble.bean.VoltageState;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PhoneState;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.bean.constant.RealtimeHeartRateDataSyncState;
import com.calrovia.ble.bean.constant.SportsMode;
import com.calrovia.ble.bean.constant.TimePeriod;
import com.calrovia.ble.gatt.AbstractGattConnection;
import com.calrovia.ble.gatt.GattEventListener;
import com.calrovia.ble.log.report.bean.LogInfo;
import com.calrovia.ble.bluetooth.gatt.model.GattCharacteristicInfo;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.device.DeviceCallback;
import com.calrovia.ble.config2.CryptoUtil;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.device.log.info.CallMessageInfo;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.push.UserInfoManager;
import com.calrovia.ble.push.setting.BasePushMessage;
import com.calrovia.ble.upgrade.UpgradeManager;
import com.calrovia.ble.upgrade.UpgradeRequestChecker;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.protocol.CommandBuilder;
import com.calrovia.ble.protocol.ProtocolFactory;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.protocol.packet.BleCommand;
import com.calrovia.ble.core.packet.Packet;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.protocol.connection.BleConnection;
import com.calrovia.ble.protocol.callback.ConnectionListener;
import com.calrovia.ble.packet.PacketBuilder;
import com.calrovia.ble.state.BleStateManager;
import com.calrovia.ble.utils.FirmwareUtils;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Several callbacks of this class set or read measureHandler, the authenticated and connected
 * flags, and resultQueue. A change to one handshake path must keep the others consistent with it.
 */
@SuppressLint({ "DefaultLocale", "InlinedApi" })
public class PedometerConnection extends AbstractGattConnection {

	// Holds the last A5 packet accepted by handleDataPackage. The WRITE_AUTH_RESPONSE step reuses
	// its sequence, so that step depends on handleDataPackage having stored a packet first.
	Packet currentPacket;
	/**
	 * 协议
	 */
	ProtocolType protocolType;
	/**
	 * 是否返回初始化
	 */
	boolean initResponded;
	/**
	 * 设备别协
	 */
	ProtocolType connectProtocolType;
	/**
	 * 连接是否已认证prtobuf认证
	 */
	boolean authenticated;
	// Built again by each connectDevice overload for the target address with writeCallback.
	// pack(sequence, data, lastAddress) frames every A5 reply and push written by this class.
	BleConnection packetWriter;
	// Posted for 5 seconds by sendHeartRateSyncCommand and removed by cancelTimeout. It is created
	// in the constructor, before super.initialize runs.
	protected Runnable timeoutTask;
	// Goes up by one in each onReconnect and is tripled in onConnectTimeout, for example 1 becomes
	// 3 and 0 stays 0. resetReconnectCount sets it to 2. The connect methods read its parity to
	// decide whether to release an already connected device.
	int reconnectCount;

	// Runs when a characteristic read does not finish. It clears the writing flag so queued writes
	// can go out again. Any waiting voltage listener gets the -1/-1 failure values and is dropped,
	// so it fires only once.
	@Override
	protected void onWorkerStop() {
		this.setWriting(false, "on read character timesout");
		this.printLogMessage(getSupperLogInfo(deviceId, "failed to read character,times out....", LogEventType.Read_Character, null, false));
		if (!BleStateManager.getInstance().isBluetoothEnabled()) {
			this.printLogMessage(getSupperLogInfo(deviceId, "unhandle read character request,bluetooth status error..", LogEventType.Warning_Message, null, false));
			if (this.voltageListener != null) {
				this.voltageListener.onDeviceVoltageValue(null, -1, -1);
				this.voltageListener = null;
			}
		} else {
			// The current step runs again only while Bluetooth is on, so the flow resumes where
			// the read stalled. With Bluetooth off, the listener is failed and nothing is retried.
			handleProtocolStep(measureHandler);
			if (this.voltageListener != null) {
				this.voltageListener.onDeviceVoltageValue(null, -1, -1);
				this.voltageListener = null;
			}
		}
	}

	// One-shot receiver of a voltage read. readVoltage sets it. The arg1 3 worker message,
	// onWorkerStop or cleanupConnection clears it.
	OnDeviceReadListener voltageListener;
	// The heart-rate characteristic found in syncQueue by setRealtimeHeartRateSync.
	// sendHeartRateSyncCommand enables or disables notifications on this one characteristic.
	private GattCharacteristicInfo heartRateCharacteristic;
	// Starts as UNKNOWN, and sendHeartRateSyncCommand does nothing while it stays UNKNOWN.
	// setRealtimeHeartRateSync sets it to START or STOP before sending a command.
	RealtimeHeartRateDataSyncState heartRateSyncState;
	// Non-null while a heart-rate toggle is waiting for its result. notifyHeartRateSyncResult
	// calls it exactly once and then clears it, and a second request is refused while it is set.
	private OnSettingListener heartRateSyncListener;
	// Cached result of the last voltage parse. readVoltage answers from it straight away while
	// isValid() holds, with no new GATT read.
	private PedometerVoltage lastVoltage;
	// Set by upgradeDevice together with upgradeListener and upgradeStatus. All three being set is
	// the test used to block reconnects and voltage reads during an upgrade.
	File upgradeFile;

	DeviceUpgradeStatus upgradeStatus;
	// Passed to UpgradeManager.startUpgrade from both retryConnection and
	// handleCharacteristicNotify, so both upgrade paths report through the same listener instance.
	private OnDeviceUpgradeListener upgradeCallback = new SyncUpgradeListener(this);

	// True only after the characteristics of a user-defined sync are enabled. It gates ANCS and
	// call-message pushes. When cleanupConnection finds it true, it reports the caller service as
	// UNAVAILABLE.
	boolean characteristicEnabled;
	OnDeviceUpgradeListener upgradeListener;
	// Set when onReconnect is refused because an upgrade is running. onReconnect and both connect
	// methods clear it again.
	boolean reconnectPending;
	// The fields below are reset after super.initialize, so the session starts with no queued
	// messages, no call service and an UNKNOWN heart-rate state.
	public PedometerConnection(String formatAddress, LsDeviceInfo dInfo, Context context) {
		super(formatAddress);
		this.timeoutTask = new HeartRateSyncTimeoutTask(this);
		super.initialize(formatAddress, dInfo, context);
		this.reconnectCount = 0;
		this.useCallService = false;
		this.messageQueue = null;
		this.callbackTask = null;
		this.characteristicEnabled = false;
		this.lastVoltage = null;
		this.heartRateSyncState = RealtimeHeartRateDataSyncState.UNKNOWN;
	}

	// Time in milliseconds when the last heart-rate toggle was written, or 0 when none is pending.
	// handleDataPackage compares it with the current time to decide whether to clear a stuck
	// writing flag.
	private long lastSyncTime;

	@Override
	public String getDeviceMac() {
		return deviceId;
	}

	@Override
	public DeviceConnectState getConnectState() {
		return connectState;
	}

	// Cancels the timeouts and asks the base class to disconnect before cleaning up.
	// cleanupConnection gets REQUEST, so it skips disconnectGatt and does not close the link a
	// second time.
	@Override
	public void disconnect() {
		super.cancelTimeouts();
		super.requestDisconnect();
		this.cleanupConnection(DisconnectStatus.REQUEST);
	}

	// Runs these checks in order: an upgrade in progress, then Bluetooth availability, then the
	// retry limit from canRetry(5, 3). Only after all three pass does it count the attempt and
	// connect again with a fresh data-sync queue.
	@Override
	protected void onReconnect() {
		try {
			// While an upgrade has its file and listener set, the reconnect is only marked
			// pending, so the upgrade keeps the device.
			if (DeviceUpgradeStatus.UPGRADING == upgradeStatus && this.upgradeFile != null && this.upgradeListener != null) {
				this.reconnectPending = true;
				this.printLogMessage(getSupperLogInfo(deviceId, "no permission to reconnect device,upgrade status error >> " + upgradeStatus, LogEventType.Reconnect_Message, null, false));
				return;
			}
			if (!BleStateManager.getInstance().isBluetoothEnabled()) {
				// With Bluetooth off, retryConnection runs only when the global state equals 255.
				// The failure is still logged and the method returns in both cases.
				if (LsBleManager.currentBluetoothState == 255) {
					this.printLogMessage(getGeneralLogInfo(deviceId, "bluetooth state reset=" + LsBleManager.currentBluetoothState + "; init reconnect[" + deviceId + "]", LogEventType.Reconnect_Message, null, true));
					this.retryConnection();
				}
				this.printLogMessage(getSupperLogInfo(deviceId, "failed to reconnect device,bluetooth unavailiable=" + LsBleManager.currentBluetoothState, LogEventType.Reconnect_Message, null, false));
				return;
			}
			// When canRetry refuses, the session is torn down and the device goes back to the
			// protocol config's scanning instead of being reconnected.
			if (!super.canRetry(5, 3)) {
				this.printLogMessage(getGeneralLogInfo(deviceId, "resume scanning=" + reconnectCount + " ;lastCacheTime:" + this.getLastActiveTime() + "; from[" + deviceId + "]", LogEventType.Cancel_Reconnect, null, true));
				this.cleanupConnection(DisconnectStatus.REQUEST);
				cancelTimeouts();
				getProtocolConfig().resumeScanning(deviceInfo, this);
				return;
			}
			this.prepareReconnect();
			this.reconnectPending = false;
			// The count goes up before connectDevice runs, so the parity check there sees the new
			// value. For example, a count of 1 becomes 2, which is even, so a connected device is
			// released.
			this.reconnectCount++;
			String reconnectInfo = new StringBuilder("reconnect syncing device[").append(this.deviceId).append("]").append("; count=").append(reconnectCount).toString();
			BleLogger.log(this, reconnectInfo, 1);
			EventReporter.getInstance().report(deviceId, LogEventType.Reconnect_Message, true, reconnectInfo, null);
			// A new queue is built from deviceInfo on each attempt, so no service state left over
			// from the previous link is reused.
			Queue serviceQueue = QueueFactory.createDataSyncQueue(deviceInfo);
			BluetoothDevice bluetoothDevice = BleStateManager.getInstance().getRemoteDevice(deviceId);
			// A known remote device is reconnected directly. Otherwise the address path is used.
			// Both use SYNCING status.
			if (bluetoothDevice != null) {
				connectDevice(bluetoothDevice, serviceQueue, useCallService, DeviceState.SYNCING);
			} else {
				connectDevice(deviceId, serviceQueue, DeviceState.SYNCING);
			}
		} catch (Exception e) {
			e.printStackTrace();
			EventReporter.getInstance().report(deviceId, LogEventType.Warning_Message, false, "failed to reconnect device,has exception...", null);
		}

	}

	@Override
	public int getReconnectCount() {
		return reconnectCount;
	}

	@Override
	public DeviceUpgradeStatus getUpgradeStatus() {
		return upgradeStatus;
	}

	// Handles two cases. If a disconnect was pending, it finishes it and may start a deferred
	// non-lsf upgrade. Otherwise it schedules a reconnect after a 5 second pause, subject to the
	// same canRetry(5, 3) limit as onReconnect.
	protected void retryConnection() {
		if (this.isDisconnectPending()) {
			this.cleanupConnection(DisconnectStatus.REQUEST);
			this.cancelTimeouts();
			// This branch starts the upgrades that upgradeDevice deferred by disconnecting, which
			// are the non-lsf files. Lsf files are upgraded over the live link instead.
			if (!UpgradeRequestChecker.getInstance().isLsfFile(upgradeFile)) {
				if (DeviceUpgradeStatus.UPGRADING == upgradeStatus && this.upgradeListener != null) {
					this.printLogMessage(getGeneralLogInfo(deviceId, "send upgrade notification from sync worker...", LogEventType.Upgrade_Message, null, true));
					UpgradeManager.getInstance().startUpgrade(this.deviceId, upgradeFile, upgradeCallback);
				}
			}

		} else {
			if (!super.canRetry(5, 3)) {
				this.printLogMessage(getGeneralLogInfo(deviceId, "resume scanning=" + reconnectCount + "; lastCacheTime:" + this.getLastActiveTime() + "; from[" + deviceId + "]", LogEventType.Cancel_Reconnect, null,
						true));
				this.cleanupConnection(DisconnectStatus.REQUEST);
				this.cancelTimeouts();
				getProtocolConfig().resumeScanning(deviceInfo, this);
				return;
			}
			// Without a handler thread there is nowhere to post reconnectTask, so no reconnect is
			// attempted.
			if (handlerThread == null) {
				return;
			}
			this.cancelReconnect();
			EventReporter.getInstance().report(deviceId, LogEventType.Abnormal_Disconnect, true, getFlowName(), null);
			// The state goes back to FREE because both connectDevice overloads return early unless
			// the state is FREE.
			this.state = DeviceState.FREE;
			try {
				this.stopped = false;
				// The calling thread sleeps for 5 seconds. reconnectTask is posted only if the
				// handler thread still exists and stopped was not set during that pause.
				Thread.sleep(5000L);
				if (handlerThread != null && !stopped) {
					handler.post(reconnectTask);
				}
			} catch (InterruptedException ex) {
				EventReporter.getInstance().report(deviceId, LogEventType.Warning_Message, false, "failed to reconnect device,has excception when thread sleep...", null);
				ex.printStackTrace();
				// If the sleep is interrupted, the same 5 second wait is kept by posting the task
				// with a delay instead.
				if (handlerThread != null && !stopped) {
					handler.postDelayed(reconnectTask, 5000L);
				}
			}

		}
	}

	// Removes only the heart-rate timeoutTask. The read timeout and reconnect tasks stay
	// scheduled.
	protected void cancelTimeout() {
		if (handler != null) {
			handler.removeCallbacks(timeoutTask);
		}
	}

	// Moves a CALL_SERVICE session in the WAITING_TO_RECEIVE_DATA step over to a user-defined
	// sync. It refuses when no services were discovered or the link is not CONNECTED_SUCCESS.
	public void resetState() {
		if (this.serviceQueue == null || this.serviceQueue.size() == 0) {
			this.printLogMessage(getPrintLogInfo("failed to enable measured data character,is null...", 1));
			return;
		}
		if (this.getConnectState() != DeviceConnectState.CONNECTED_SUCCESS) {
			this.printLogMessage(getPrintLogInfo("failed to enable measured data character,not connect...", 1));
			return;
		}
		// userDefinedSync is set before the disable request. If a later status callback reaches
		// notifyCharacteristicStatus with the flag set, the flow restarts at
		// SET_INDICATE_FOR_CHARACTERISTICS and enables the USER_DEFINED characteristics.
		if (GattServiceType.CALL_SERVICE == serviceType && this.measureHandler == ConnectStep.WAITING_TO_RECEIVE_DATA) {
			this.printLogMessage(getGeneralLogInfo(deviceId, "enable data character,start sync data now....", LogEventType.Warning_Message, null, true));
			this.userDefinedSync = true;
			Queue queue = UuidFormatter.filterByServiceType(this.serviceQueue, GattServiceType.USER_DEFINED);

			// The two attribute strings select which characteristics in the filtered queue are
			// disabled. They are passed through unchanged.
			List args = new ArrayList();
			args.add("A501");
			args.add("FEC8");
			this.disableCharacteristics(queue, args);
		} else {
			this.printLogMessage(getGeneralLogInfo(deviceId, "no permission to enable measured data character,type =" + serviceType + "; flow >>" + this.measureHandler, LogEventType.Warning_Message, null, false));
		}

	}

	// The count is set to 2, not 0. The next onReconnect raises it to 3 before connecting, so that
	// attempt sees an odd count and does not release a connected device.
	public void resetReconnectCount() {
		this.printLogMessage(getSupperLogInfo(deviceId, "reset device's reconnect count:" + reconnectCount + "; time=" + this.getLastActiveTime(), LogEventType.Warning_Message, null, true));
		this.reconnectCount = 2;
	}

	// Handles a notify-enable result. The heart-rate characteristic resolves a pending toggle, and
	// during an upgrade the upgrade is started. Otherwise the link is marked connected, and the
	// flow moves on from SET_INDICATE_FOR_CHARACTERISTICS once authentication has also been seen.
	final void handleCharacteristicNotify(CharacteristicStatus status, UUID serviceUUID, UUID characteristic) {

		// A heart-rate notify result always ends here. The pending toggle succeeds and the current
		// step runs again, with no step change.
		if (characteristic != null && characteristic.equals(BleGattUuids.STANDARD_HEART_RATE_MEASUREMENT_UUID)) {
			this.notifyHeartRateSyncResult(true, 0);
			this.handleProtocolStep(measureHandler);
			return;
		} else if (DeviceUpgradeStatus.UPGRADING == upgradeStatus && this.upgradeFile != null && this.upgradeListener != null) {
			this.printLogMessage(getGeneralLogInfo(deviceId, "send upgrade notification from sync worker...", LogEventType.Upgrade_Message, null, true));
			UpgradeManager.getInstance().startUpgrade(this.deviceId, upgradeFile, upgradeCallback);
			return;
		}
		// connected and authenticated may be set in either order. handleWechatPacket advances the
		// flow if connected is already true, and this code advances it if authenticated is already
		// true, so whichever comes second moves the flow on.
		this.connected = true;
		if (this.authenticated && this.measureHandler == ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS) {
			this.measureHandler = nextFlowState();
			// Only the two auth-response steps are run here. For any other next step, the advanced
			// measureHandler is stored and nothing is sent.
			if (this.measureHandler == ConnectStep.WRITE_AUTH_RESPONSE || this.measureHandler == ConnectStep.WRITE_AUTH_RESPONSE_FOR_WECHAT) {
				handleProtocolStep(this.measureHandler);
				return;
			}

		}
	}

	// Chooses the next step after a characteristic status change. A user-defined sync restarts
	// characteristic setup, and every other case advances with nextFlowState.
	void notifyCharacteristicStatus(CharacteristicStatus status, UUID serviceUUID, UUID characteristic) {
		if (characteristic != null && characteristic.equals(BleGattUuids.STANDARD_HEART_RATE_MEASUREMENT_UUID)) {
			this.notifyHeartRateSyncResult(true, 0);
			this.handleProtocolStep(measureHandler);
			return;
		}
		// The handshake is rerun from SET_INDICATE_FOR_CHARACTERISTICS, whose userDefinedSync
		// branch enables only the USER_DEFINED characteristics.
		if (userDefinedSync) {
			this.measureHandler = ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS;
			handleProtocolStep(measureHandler);
		} else {
			handleProtocolStep(nextFlowState());
		}

	}

	// Set just before a voltage read is attempted and cleared in cleanupConnection.
	boolean voltageReadPending;

	// Answers through readListener exactly once, either at once (cached value or a refusal) or
	// later through the stored voltageListener. The refusal values are null, -1, -1.
	public void readVoltage(OnDeviceReadListener readListener) {
		this.cancelReadTimeout();
		// A valid cached voltage is returned with no GATT traffic. This check comes before the
		// connection and upgrade checks.
		if (lastVoltage != null && lastVoltage.isValid()) {
			readListener.onDeviceVoltageValue(lastVoltage.getSourceData(), lastVoltage.getFlag(), lastVoltage.getValue());
			return;
		} else if (DeviceUpgradeStatus.UPGRADING == upgradeStatus && this.upgradeFile != null && this.upgradeListener != null) {
			this.printLogMessage(getGeneralLogInfo(deviceId, "no permission to read device's voltage,status error >> " + upgradeStatus, LogEventType.Read_Character, null, false));
			readListener.onDeviceVoltageValue(null, -1, -1);
			return;
		}
		// The read is refused only when both tests fail: the link is not CONNECTED_SUCCESS and the
		// flow is not WAITING_TO_RECEIVE_DATA. Either condition alone lets it continue.
		if (this.getConnectState() != DeviceConnectState.CONNECTED_SUCCESS && measureHandler != ConnectStep.WAITING_TO_RECEIVE_DATA) {
			this.printLogMessage(getGeneralLogInfo(deviceId, "failed to read device voltage,status error >> " + this.getConnectState() + " ;flow >> " + this.measureHandler, LogEventType.Read_Character, null, false));
			readListener.onDeviceVoltageValue(null, -1, -1);
			return;
		}

		// The listener is stored before the characteristic lookup, so a later read result can
		// reach it even when this call returns without starting the read.
		this.voltageListener = readListener;
		GattCharacteristicInfo gattCharacteristicInfo = UuidFormatter.findVoltageCharacteristic(descriptorQueue);
		if (gattCharacteristicInfo == null) {
			this.printLogMessage(getGeneralLogInfo(deviceId, "failed to read device voltage,target characteristic is null...." + descriptorQueue, LogEventType.Read_Character, null, false));
			readListener.onDeviceVoltageValue(null, -1, -1);
			return;
		}
		this.voltageReadPending = true;
		// When a write is running, resultQueue is missing or busy, or the read cannot be issued,
		// no timeout is scheduled. The stored listener then waits for a read result, onWorkerStop
		// or cleanupConnection.
		if (this.isWriting() || resultQueue == null || resultQueue.size() != 0 || !super.readCharacteristic(gattCharacteristicInfo.getServiceUuid(), gattCharacteristicInfo.getCharacteristicUuid())) {
			return;
		}
		// After 60 seconds readTimeoutTask fires if no result has come back.
		handler.postDelayed(readTimeoutTask, 60000L);
	}

	@Override
	protected void handleWorkerMessage(Message message) {
		if (message != null && message.obj != null) {
			// arg1 3 carries raw voltage bytes and arg1 1 carries a Packet. The voltage
			// listener is used once and then cleared.
			if (3 == message.arg1) {
				byte[] data = (byte[]) message.obj;
				// The parsed voltage is cached even when no listener is waiting, so the next
				// readVoltage can answer from it.
				this.lastVoltage = FirmwareUtils.parseVoltage(data);
				this.lastVoltage.setSourceData(data);
				int flag = lastVoltage.getFlag();
				float voltageValue = lastVoltage.getValue();
				if (this.voltageListener != null) {
					voltageListener.onDeviceVoltageValue(data, flag, voltageValue);
					voltageListener = null;
					String logInfo = new StringBuilder("call back voltage value >> ").append(voltageValue).append(", flag=").append(VoltageState.toString(flag)).toString();
					EventReporter.getInstance().report(deviceId, LogEventType.Data_Parse, true, logInfo, null);
				}

			} else if (1 == message.arg1) {
				Packet packet = (Packet) message.obj;
				this.dispatchDataPackage(packet);
			}
		}

	}

	/**
	 * 重置
	 */
	@SuppressLint("NewApi")
	void cleanupConnection(DisconnectStatus status) {
		// Drops every per-request listener and flag before the GATT link itself is touched, so a
		// late callback finds nothing to answer.
		super.cancelCallbacks();
		this.heartRateSyncListener = null;
		this.heartRateCharacteristic = null;
		this.voltageListener = null;
		this.voltageReadPending = false;
		this.userDefinedSync = false;
		this.drainPendingPackets();
		// The caller service is reported UNAVAILABLE only if characteristics had been enabled and
		// a protocol config exists, and then the flag is cleared.
		if (characteristicEnabled && this.getProtocolConfig() != null) {
			this.characteristicEnabled = false;
			this.getProtocolConfig().onCallerServiceStateChanged(deviceId, CallerServiceState.UNAVAILABLE);
		}
		// A REQUEST status leaves the GATT link to the caller, which has already asked to
		// disconnect. Other statuses such as CANCEL close it here.
		if (DisconnectStatus.REQUEST != status) {
			this.disconnectGatt(status);
		}
		// Clears this device's push interval, matching resetPushInterval in connectDevice.
		UserInfoManager.getInstance().clearPushInterval(deviceId);

	}

	// Empties resultQueue when a session ends. A5 push commands and alarm-clock pushes on the
	// WECHAT_*_PEDOMETER types are reported to the connection handler with code 24, and every
	// other queued command is dropped without a report.
	private void drainPendingPackets() {
		if (resultQueue == null || resultQueue.size() <= 0) {
			return;
		}
		while (resultQueue.size() > 0) {
			BleCommand packet = (BleCommand) resultQueue.remove();
			if (packet != null) {
				if (ProtocolType.A5 == protocolType && CharacteristicWriteType.RESPONSE_PUSH_COMMAND == packet.getPacketFormat()) {
					getConnectionHandler().onPacketProfileReceived(deviceId, packet.getPacketProfile(), 24);
				} else if ((ProtocolType.WECHAT_CALL_PEDOMETER == protocolType || ProtocolType.WECHAT_PEDOMETER == protocolType) && PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER == packet.getPacketProfile()) {
					getConnectionHandler().onPacketProfileReceived(deviceId, packet.getPacketProfile(), 24);
				}
			}
		}

		// The while loop has already emptied the queue, so clear() only leaves it surely empty.
		resultQueue.clear();
	}

	// Handles one A5 data packet. The device-info and sports-mode commands get their own replies,
	// and every other command gets a generic confirmation built from its command value.
	@SuppressLint("InlinedApi")
	void handleDataPackage(Packet packet) {
		String cmd = packet.getCommand();
		String sequence = packet.getSequence();
		PacketProfile profileType = BleConnection.parseCommandProfile(cmd);
		if (profileType == PacketProfile.EXCEPTION) {
			this.printLogMessage(getGeneralLogInfo(deviceId, "failed to parse data package command,has exception..." + packet.toString(), LogEventType.Warning_Message, null, true));
			return;
		}
		// The command is a hex string, so parseInt with radix 16 is used. For example "4A" gives
		// 74 for the comparisons below.
		int commandValue = Integer.parseInt(cmd, 16);
		this.currentPacket = packet;
		this.lastAddress = this.currentPacket.getAddress();
		// The device-info request is answered with the stored user info, or with CommandBuilder
		// defaults when none is stored, instead of a plain confirmation.
		if (PacketProfile.PEDOMETER_DEVIE_INFO.getCommndValue() == commandValue) {
			PedometerUserInfo userInfo = UserInfoManager.getInstance().getPedometerUserInfo(deviceInfo, state);
			byte[] data;
			if (userInfo == null) {
				data = CommandBuilder.buildUserInfo(CommandBuilder.defaultUserInfo());
			} else {
				data = CommandBuilder.buildUserInfo(userInfo);
			}

			byte[] responseBytes = packetWriter.pack(sequence, data, lastAddress);
			sendPacket(responseBytes, false, PacketProfile.PACKET_RESPONSE_COMMAND, CharacteristicWriteType.RESPONSE_A5_DATA_CONFIRM);
			return;
		}
		if (PacketProfile.SPORTS_MODE_NOTIFY.getCommndValue() == commandValue) {
			this.handleSportsModeNotify(packet);
			return;
		}

		// While a heart-rate toggle is START or STOP and writing is still marked busy, the writing
		// flag is cleared once, unless the time since lastSyncTime falls in PERIOD_5. Zeroing
		// lastSyncTime keeps this from running again.
		if (RealtimeHeartRateDataSyncState.START == heartRateSyncState || RealtimeHeartRateDataSyncState.STOP == heartRateSyncState) {
			TimePeriod timePeriod = UuidFormatter.getTimePeriod(lastSyncTime, System.currentTimeMillis());
			if (this.isWriting() && timePeriod != TimePeriod.PERIOD_5) {
				if (lastSyncTime > 0) {
					this.lastSyncTime = 0;
					this.printLogMessage(getGeneralLogInfo(logTag, "reset writing status to.....", LogEventType.Program_Exception, null, true));
					this.setWriting(false, "rest writing status");
				}

			}

		}

		// The confirmation carries "01" and the original command, packed with the incoming
		// sequence and address so the device can match it to its packet.
		byte[] data = CommandBuilder.buildDataConfirm("01", cmd);
		byte[] responseBytes = packetWriter.pack(sequence, data, lastAddress);
		sendPacket(responseBytes, false, PacketProfile.PACKET_RESPONSE_COMMAND, CharacteristicWriteType.RESPONSE_A5_DATA_CONFIRM);
	}

	// Replies to a sports-mode notification with the phone's GPS status. It answers only for an
	// ongoing session (status 0) whose request type is RUNNING_LOCUS.
	private void handleSportsModeNotify(Packet packet) {

		String notifyData = packet.getPacketData();
		// Packets from the "AA01" address carry four extra leading hex characters, which are
		// removed before parsing, as in dispatchDataPackage.
		if ("AA01".equalsIgnoreCase(packet.getAddress())) {
			notifyData = new String(packet.getPacketData().substring(4));
		}
		SportNotify modeInfo = FirmwareUtils.parseSportsMode(notifyData);
		if (modeInfo == null) {
			this.printLogMessage(getGeneralLogInfo(deviceId, "failed to parse sports mode,has exception...", LogEventType.Warning_Message, null, false));
			return;
		}
		if (modeInfo.getSportStatus() != 0) {
			this.printLogMessage(getGeneralLogInfo(deviceId, "no permission to get the sport status,is end >>" + modeInfo.toString(), LogEventType.Warning_Message, null, false));
			return;
		}
		if (modeInfo.getRequestType() != SportsMode.RUNNING_LOCUS.getValue()) {
			this.printLogMessage(getGeneralLogInfo(deviceId, "no permission to check gps status,undefine >>" + modeInfo.toString(), LogEventType.Warning_Message, null, false));
			return;
		}
		String cmd = packet.getCommand();
		String sequence = packet.getSequence();
		// The reply encodes the parsed mode together with the current phone GPS status from
		// UserInfoManager.
		byte[] data = CryptoUtil.encodeSportNotify(modeInfo, UserInfoManager.getInstance().getPhoneGpsStatus());
		byte[] responseBytes = packetWriter.pack(sequence, data, lastAddress);
		sendPacket(responseBytes, false, PacketProfile.PACKET_RESPONSE_COMMAND, CharacteristicWriteType.RESPONSE_A5_DATA_CONFIRM);
	}

	@Override
	public void setDeviceCallback(DeviceCallback deviceCallback) {
		this.deviceType = deviceCallback;
	}

	// Sends a push message while the link is CONNECTED_SUCCESS. Otherwise, or for a config query
	// when lastAddress is not "AA01", it reports the push type to the connection handler with code
	// 7 and sends nothing.
	@Override
	public void onPushCommand(BasePushMessage dataObject) {
		if (dataObject == null || dataObject.getPushType() == null) {
			return;
		}
		this.printLogMessage(getPrintLogInfo("on push command notify with obj >>" + dataObject.toString(), 3));
		if (DeviceConnectState.CONNECTED_SUCCESS == connectState) {
			if (PacketProfile.QUERY_DEVICE_CONFIG_INFO == dataObject.getPushType() && !"AA01".equalsIgnoreCase(lastAddress)) {
				this.getConnectionHandler().onPacketProfileReceived(deviceId, dataObject.getPushType(), 7);
				return;
			}
			this.handlePushCommand(dataObject);
		} else {
			this.getConnectionHandler().onPacketProfileReceived(deviceId, dataObject.getPushType(), 7);
		}

	}

	// Needs a CONNECTED_SUCCESS link and a request that passes validateUpgradeRequest. Lsf files
	// are upgraded over the current link. Other files require a disconnect first, and
	// retryConnection then starts the upgrade.
	public void upgradeDevice(File file, OnDeviceUpgradeListener upgradeListener) {
		if (DeviceConnectState.CONNECTED_SUCCESS != this.connectState) {
			this.printLogMessage(getGeneralLogInfo(deviceId, "failed to upgrade device,not connected...", LogEventType.Upgrade_Message, null, false));
			upgradeListener.onDeviceUpdradeStateChange(deviceId, DeviceUpgradeStatus.UPGRADE_FAILURE, 7);
			return;
		}
		// The listener is not called here on rejection, so validateUpgradeRequest has to report
		// any refusal itself.
		if (!UpgradeRequestChecker.getInstance().validateUpgradeRequest(deviceId, file, upgradeListener)) {
			return;
		}
		// For lsf files the "A701" characteristic is enabled in syncQueue.
		// handleCharacteristicNotify then sees UPGRADING and calls startUpgrade.
		if (UpgradeRequestChecker.getInstance().isLsfFile(file)) {
			this.printLogMessage(getSupperLogInfo(deviceId, "enable upgrade service from sync worker...", LogEventType.Upgrade_Message, null, true));
			this.upgradeFile = file;
			this.upgradeListener = upgradeListener;
			this.upgradeStatus = DeviceUpgradeStatus.UPGRADING;
			List attributeList = new ArrayList();
			attributeList.add("A701");
			super.enableCharacteristics(syncQueue, attributeList);
		} else {
			// Setting UPGRADING before disconnect() lets onReconnect refuse reconnects and lets
			// retryConnection start the upgrade once the link is closed.
			this.printLogMessage(getGeneralLogInfo(deviceId, "send cancel connection request for upgrade ...", LogEventType.Upgrade_Message, null, true));
			this.upgradeFile = file;
			this.upgradeListener = upgradeListener;
			this.upgradeStatus = DeviceUpgradeStatus.UPGRADING;
			this.disconnect();
		}
	}

	// Runs the work of one ConnectStep. Steps with nothing to send fall through, READ_DEVICE_INFO
	// moves straight to the next step, and any step not listed cancels the connection.
	void handleProtocolStep(ConnectStep commandType) {
		if (commandType == null) {
			this.printLogMessage(getGeneralLogInfo(deviceId, "failed to handle protocol step,is null", LogEventType.Warning_Message, null, true));
			return;
		}
		byte[] data;
		byte[] responseBytes;
		String sequence;
		switch (commandType) {

			case SET_INDICATE_FOR_CHARACTERISTICS:
				// Starting characteristic setup clears every handshake flag, so authentication and
				// notify results must arrive again for this pass.
				this.lastAddress = null;
				this.characteristicEnabled = false;
				this.authenticated = false;
				this.connected = false;
				if (DeviceManager.getInstance().isCallServiceEnabled(deviceId)) {
					serviceType = GattServiceType.CALL_SERVICE;
				}
				// In a user-defined sync, serviceType is set to USER_DEFINED only so the filter
				// picks that type, and then set back to ALL. The filter starts from
				// characteristicQueue, not from the current taskQueue.
				if (this.userDefinedSync) {
					this.serviceType = GattServiceType.USER_DEFINED;
					this.taskQueue = UuidFormatter.filterByServiceType(this.characteristicQueue, serviceType);
					this.serviceType = GattServiceType.ALL;
					this.characteristicEnabled = true;
				} else if (GattServiceType.CALL_SERVICE == serviceType || GattServiceType.USER_DEFINED == serviceType) {
					this.taskQueue = UuidFormatter.filterByServiceType(this.taskQueue, serviceType);
				}
				this.enableCharacteristics(taskQueue, null);

				break;
			case WRITE_AUTH_RESPONSE:
				BleLogger.log(this, "Reply logon request..........", 3);
				// The A5 auth reply uses the sequence of currentPacket and the current
				// lastAddress, so it answers the packet that started the login.
				data = CommandBuilder.buildAuthResponse("01", lastAddress);
				sequence = currentPacket.getSequence();
				responseBytes = packetWriter.pack(sequence, data, lastAddress);
				sendPacket(responseBytes, false, PacketProfile.PACKET_RESPONSE_COMMAND, CharacteristicWriteType.RESPONSE_A5_AUTH);
				break;
			case WRITE_AUTH_RESPONSE_FOR_WECHAT:
				// The wechat auth and init steps send the head of resultQueue with peek, so
				// the command remains queued.
				operation = (BleCommand) resultQueue.peek();
				writeResponsePacket(operation);
				break;
			case WRITE_INIT_RESPONSE_FOR_WECHAT:
				operation = (BleCommand) resultQueue.peek();
				writeResponsePacket(operation);
				break;
			// This is the steady state. readVoltage and setRealtimeHeartRateSync accept requests
			// only in this step.
			case WAITING_TO_RECEIVE_DATA:
				BleLogger.log(this, "waiting to receive the measure data ...", 2);
				break;
			case READ_DEVICE_INFO:
				this.handleProtocolStep(nextFlowState());
				break;
			// CANCEL is not REQUEST, so cleanupConnection also closes the GATT link.
			default:
				BleLogger.log(this, "Error,failed to handle next working flow..." + getFlowName(), 3);
				this.cleanupConnection(DisconnectStatus.CANCEL);
				break;

		}

	}

	// Connects by address. It requires the FREE state, a valid Bluetooth address and a non-null
	// service queue, and resets every per-connection flag before handing off to connectAddress.
	@Override
	public void connectDevice(String formatAddress, Queue dataService, DeviceState connectStatus) {

		if (DeviceState.FREE != this.state) {
			this.printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), "failed to send connect device request,status error=" + this.state, LogEventType.Warning_Message, null, false));
			return;
		}
		if (BluetoothAdapter.checkBluetoothAddress(formatAddress) && dataService != null) {
			packetWriter = new BleConnection(formatAddress, writeCallback);
			this.userDefinedSync = false;
			this.lastAddress = null;
			this.connected = false;
			this.initResponded = false;
			this.characteristicEnabled = false;
			// The protocol type is read from deviceInfo on each connect. valueOf throws if the
			// stored name does not match a constant.
			connectProtocolType = ProtocolType.valueOf(this.deviceInfo.getProtocolType());
			// The status is set to UNKNOWN, which clears any earlier upgrade together with its
			// file and listener.
			this.upgradeStatus = DeviceUpgradeStatus.UPGRADING.UNKNOWN;
			this.upgradeFile = null;
			this.upgradeListener = null;
			this.reconnectPending = false;

			this.onConnectStateChanged(DeviceConnectState.CONNECTING);
			UserInfoManager.getInstance().resetPushInterval(formatAddress);
			BluetoothDevice dv = BleStateManager.getInstance().getConnectedDevice(formatAddress);
			// An already connected device is released only on an even reconnect count, for example
			// counts 0, 2 and 4, so attempts switch between releasing it and not.
			if (dv != null && this.reconnectCount % 2 == 0) {
				BleStateManager.getInstance().releaseDevice(dv);
			}
			super.connectAddress(formatAddress, dataService, connectCallback, connectStatus);
		} else {
			this.printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), "failed to send connect device request with address=" + formatAddress, LogEventType.Warning_Message, null, false));
		}
	}

	// Connects by BluetoothDevice. It does the same resets as the address overload and also resets
	// serviceType to ALL and records useCallService.
	@Override
	public void connectDevice(BluetoothDevice device, Queue dataService, boolean useCallService, DeviceState connectStatus) {
		if (DeviceState.FREE != this.state) {
			this.printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), "failed to send connect device request,status error=" + this.state, LogEventType.Warning_Message, null, false));
			return;
		}
		// A device without an address is refused like a null device, because both packetWriter and
		// the push interval are keyed by that address.
		if (device == null || device.getAddress() == null || dataService == null) {
			this.printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), "failed to send connect device request with BluetoothDevice=" + device, LogEventType.Warning_Message, null, false));
			return;
		}
		this.userDefinedSync = false;
		this.serviceType = GattServiceType.ALL;
		packetWriter = new BleConnection(device.getAddress(), writeCallback);
		this.useCallService = useCallService;
		this.lastAddress = null;
		this.connected = false;
		connectProtocolType = ProtocolType.valueOf(this.deviceInfo.getProtocolType());
		this.initResponded = false;
		this.characteristicEnabled = false;
		this.upgradeStatus = DeviceUpgradeStatus.UPGRADING.UNKNOWN;
		this.upgradeFile = null;
		this.upgradeListener = null;
		this.reconnectPending = false;
		// The call service is chosen only for the WECHAT_*_PEDOMETER types and only when the
		// caller asks for it. For example, an A5 device with useCallService true still uses ALL.
		if ((ProtocolType.WECHAT_CALL_PEDOMETER == connectProtocolType || ProtocolType.WECHAT_PEDOMETER == connectProtocolType) && useCallService) {
			serviceType = GattServiceType.CALL_SERVICE;
		}

		this.onConnectStateChanged(DeviceConnectState.CONNECTING);
		UserInfoManager.getInstance().resetPushInterval(device.getAddress());
		BluetoothDevice dv = BleStateManager.getInstance().getConnectedDevice(device.getAddress());
		if (dv != null && this.reconnectCount % 2 == 0) {
			BleStateManager.getInstance().releaseDevice(dv);
		}
		super.connectDevice(device, dataService, connectCallback, connectStatus);
	}

	// Locking on this object keeps the queueing and the check-and-write of the queue head atomic
	// among sendPacket, handlePushCommand and other synchronized callers.
	void sendPacket(byte[] bytes, boolean isAncs, PacketProfile packetProfile, CharacteristicWriteType packetFormat) {
		synchronized (this) {
			UUID serviceUUID = null;
			UUID characteristicUUID = null;
			// ANCS data always goes to the ANCS characteristic. Other data goes to the A5 or
			// WECHAT_* characteristic for protocolType, and any other type leaves both UUIDs null.
			if (isAncs) {
				serviceUUID = BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID;
				characteristicUUID = BleGattUuids.PEDOMETER_ANCS_WRITE_CHARACTERISTIC_UUID;
			} else {
				if (protocolType == ProtocolType.A5) {
					serviceUUID = BleGattUuids.PEDOMETER_SERVICE_UUID_A5;
					characteristicUUID = BleGattUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID;
				} else if (protocolType == ProtocolType.WECHAT_PEDOMETER || protocolType == ProtocolType.WECHAT_CALL_PEDOMETER || protocolType == ProtocolType.WECHAT_WEIGHT_SCALE) {
					serviceUUID = BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT;
					characteristicUUID = BleGattUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID;
				}
			}
			this.sendResponseBytes(bytes, serviceUUID, characteristicUUID, 2, packetProfile, packetFormat);
			// The bytes are handed to sendResponseBytes first. If no write is running, the head of
			// resultQueue is then removed and written so an idle link starts draining.
			if (this.isWriting() || resultQueue == null || resultQueue.size() <= 0) {
				return;
			}
			operation = (BleCommand) resultQueue.remove();
			writeResponsePacket(operation);
		}

	}

	// Sends a call notification on the ANCS characteristic. A ringing call sends the number split
	// into hex chunks, and any other phone state sends one fixed byte sequence.
	private void sendCallMessage(String phoneNum, PhoneState state) {
		UUID serviceUUID = BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID;
		UUID characteristicUUID = BleGattUuids.PEDOMETER_ANCS_WRITE_CHARACTERISTIC_UUID;
		PacketProfile packetProfile = PacketProfile.PUSH_CALL_MESSAGE;
		CharacteristicWriteType packetFormat = CharacteristicWriteType.RESPONSE_CALL_MESSAGE;
		if (state == PhoneState.RINGING) {

			// Each chunk from splitCallMessage is sent separately, in list order. A null list
			// sends nothing, and the failure is only logged.
			List list = BleConnection.splitCallMessage(phoneNum);
			if (list != null) {
				CallMessageInfo callMessage = new CallMessageInfo();
				callMessage.setTime(System.currentTimeMillis());
				callMessage.setType(0x01);
				Iterator iterator = list.iterator();
				String value = null;
				byte[] tempData = null;
				while (iterator.hasNext()) {
					value = (String) iterator.next();
					tempData = ByteFormatter.hexToBytes(value);
					sendResponseBytes(tempData, serviceUUID, characteristicUUID, 2, packetProfile, packetFormat);
				}
				// Unlike sendPacket, draining here also requires connected to be true.
				if (this.isWriting() || !connected || resultQueue == null || resultQueue.size() <= 0) {
					return;
				}
				operation = (BleCommand) resultQueue.remove();
				writeResponsePacket(operation);
			} else {
				BleLogger.log(this, "Warning,failed to send telephony call message to device..reason call message" + list, 1);
			}

		} else {
			byte[] value = {0x01, 0x04, 0x01, 0x02, 0x00, 0x03};
			sendResponseBytes(value, serviceUUID, characteristicUUID, 2, packetProfile, packetFormat);
			if (this.isWriting() || !connected || resultQueue == null || resultQueue.size() <= 0) {
				return;
			}
			operation = (BleCommand) resultQueue.remove();
			writeResponsePacket(operation);
		}

	}

	// Sends a push message. Types not supported for protocolType and serviceType are reported with
	// code 8. ANCS and call messages need characteristicEnabled, and other types go to their own
	// builders or to a generic A5 push.
	private void handlePushCommand(BasePushMessage bleMeasureDataObject) {
		synchronized (this) {
			PacketProfile commandType = bleMeasureDataObject.getPushType();
			// The support check runs before the per-type branches, so an unsupported push never
			// reaches packetWriter or the ANCS path.
			if (!ProtocolFactory.isPushSupported(protocolType, serviceType, commandType)) {
				this.printLogMessage(getPrintLogInfo("no permission to write push command to device with protocol =" + this.protocolType, 1));
				this.getConnectionHandler().onPacketProfileReceived(deviceId, commandType, 8);
				return;
			}

			// When characteristicEnabled is false, ANCS and call pushes are only logged and not
			// reported to the handler, unlike the code 8 case above.
			if (PacketProfile.PUSH_ANCS_MESSAGE == commandType) {
				if (!this.characteristicEnabled) {
					this.printLogMessage(getGeneralLogInfo(deviceId, "no permission to send ancs message to device,characteristic no enable...", LogEventType.Warning_Message, null, true));
					return;
				}
				this.sendPacket(bleMeasureDataObject.getPushData(), true, commandType, CharacteristicWriteType.RESPONSE_CALL_MESSAGE);
			} else if (PacketProfile.PUSH_CALL_MESSAGE == commandType) {
				if (!this.characteristicEnabled) {
					this.printLogMessage(getGeneralLogInfo(deviceId, "no permission to send call message to device,characteristic no enable...", LogEventType.Warning_Message, null, true));
					return;
				}
				PhoneStateMessage phoneMessage = bleMeasureDataObject.getPhoneStateMessage();
				this.sendCallMessage(phoneMessage.getCallNumber(), phoneMessage.getPhoneState());
			} else if (PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER == commandType) {
				handlePushAlarmClock(bleMeasureDataObject);
			} else if (PacketProfile.PUSH_CALLS_TO_REMIND_TO_PEDOMETER == commandType) {
				handleCallPushCommand(bleMeasureDataObject);
			} else {
				// Generic pushes are packed with the fixed "8000" sequence and the current
				// lastAddress.
				byte[] respnseBytes = packetWriter.pack("8000", bleMeasureDataObject.getPushData(), lastAddress);
				CharacteristicWriteType packetFormat = CharacteristicWriteType.RESPONSE_PUSH_COMMAND;
				// A config query is queued as RESPONSE_QUERY_MESSAGE, and every other generic push
				// as RESPONSE_PUSH_COMMAND, which drainPendingPackets reports for A5.
				if (PacketProfile.QUERY_DEVICE_CONFIG_INFO == commandType) {
					packetFormat = CharacteristicWriteType.RESPONSE_QUERY_MESSAGE;
				}
				sendPacket(respnseBytes, false, commandType, packetFormat);
			}

		}
	}

	// On WECHAT_CALL_PEDOMETER, the push data gets 0x92 as its first byte and is split into sync
	// packets. On A5 it is packed with "8000". For any other protocol type nothing is sent.
	private void handleCallPushCommand(BasePushMessage dataObject) {
		byte[] data = dataObject.getPushData();
		// The first byte is written into the array returned by getPushData before the packets are
		// built from it.
		if (ProtocolType.WECHAT_CALL_PEDOMETER == protocolType) {
			data[0] = (byte) 0x92;
			List plist = PacketBuilder.buildSyncPackets(data);
			sendPacketList(plist, CharacteristicWriteType.RESPONSE_WECHAT_DATA_CONFIRM);
			if (this.isWriting() || resultQueue == null || resultQueue.size() <= 0) {
				return;
			}
			operation = (BleCommand) resultQueue.remove();
			writeResponsePacket(operation);
		} else if (ProtocolType.A5 == protocolType) {
			byte[] respnseBytes = packetWriter.pack("8000", data, lastAddress);
			this.sendPacket(respnseBytes, false, PacketProfile.PUSH_CALLS_TO_REMIND_TO_PEDOMETER, CharacteristicWriteType.RESPONSE_PUSH_COMMAND);
		}

	}

	// On WECHAT_CALL_PEDOMETER, alarm clocks are sent as packets: the message's own values, or the
	// PacketBuilder defaults when there are none. On A5 the raw push data is packed.
	private void handlePushAlarmClock(BasePushMessage dataObject) {
		if (ProtocolType.WECHAT_CALL_PEDOMETER == protocolType) {
			if (dataObject.getPushValues() == null || dataObject.getPushValues().size() == 0) {
				sendPacketList(PacketBuilder.buildDefaultSyncPackets(), CharacteristicWriteType.RESPONSE_WECHAT_DATA_CONFIRM);
			} else {
				sendPacketList(dataObject.getPushValues(), CharacteristicWriteType.RESPONSE_WECHAT_DATA_CONFIRM);
			}

			// sendPacketList does not start a write itself, so the queue head is written here when
			// the link is idle.
			if (!this.isWriting() && resultQueue != null && resultQueue.size() > 0) {
				operation = (BleCommand) resultQueue.remove();
				writeResponsePacket(operation);
			}
			// Only a call-service session reports the alarm push to the handler straight away.
			if (useCallService && serviceType == GattServiceType.CALL_SERVICE) {
				this.getConnectionHandler().onPacketProfileChanged(deviceId, PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER);
			}

		} else if (ProtocolType.A5 == protocolType) {
			byte[] respnseBytes = packetWriter.pack("8000", dataObject.getPushData(), lastAddress);
			this.sendPacket(respnseBytes, false, dataObject.getPushType(), CharacteristicWriteType.RESPONSE_PUSH_COMMAND);
		}

	}

	// Passes a parsed A5 packet on. Config uploads go to the connection handler, and all other
	// recognised profiles go to the protocol config's onDataReceived.
	private void dispatchDataPackage(Packet packet) {
		if (packet == null) {
			this.printLogMessage(getGeneralLogInfo(deviceId, "failed to call back data package,is null...", LogEventType.Warning_Message, null, true));
			return;
		}
		PacketProfile profile = BleConnection.parseCommandProfile(packet.getCommand());
		if (profile == PacketProfile.EXCEPTION) {
			this.printLogMessage(getGeneralLogInfo(deviceId, "failed to call back data package,has exception...", LogEventType.Warning_Message, null, true));
			return;
		}
		String data;
		// The "AA01" address adds four leading hex characters, which are removed so the payload
		// starts at the same offset for both addresses.
		if ("AA01".equalsIgnoreCase(packet.getAddress())) {
			data = packet.getPacketData().substring(4);
		} else {
			data = packet.getPacketData();
		}
		// Characters 2 to 4 of the payload give the config info type. For example, for "01050A"
		// the substring is "05".
		if (profile == PacketProfile.UPLOAD_DEVICE_CONFIG_INFO) {
			DeviceConfigInfoType configInfoType = FirmwareUtils.parseConfigInfoType(data.substring(2, 4));
			this.getConnectionHandler().onConfigObjectReceived(deviceId, data, configInfoType);
			return;
		}
		// Without a protocol config the packet is dropped with no log.
		if (this.getProtocolConfig() != null) {
			this.getProtocolConfig().onDataReceived(deviceInfo, data, profile);
		}
	}

	/**
	 * 解析微信协议数据包，类型10001为认证，10002为数据，10003为初始化
	 */
	void handleWechatPacket(String hexPacket) {
		// Spaces are removed so the fixed hex offsets below match: the length is at 4 to 8, the
		// command at 8 to 12 and the sequence at 12 to 16.
		String packet = hexPacket.replace(" ", "");
		int commandId = Integer.valueOf(packet.substring(8, 12), 16);
		Log.i(PedometerConnection.class.getSimpleName(), "type=" + commandId);
		String sequence = packet.substring(12, 16);
		// The body ends at (length − 8) × 2 + 16 hex characters, which leaves out the 8-byte
		// header. For example, a length field of "0014" (20) gives an end of 40, so the body is 24
		// hex characters.
		String body = packet.substring(16, (Integer.valueOf(packet.substring(4, 8), 16).intValue() - 8) * 2 + 16);
		new ArrayList<>();
		switch (commandId) {
			// The auth reply is queued first. authenticated is then set so that
			// handleCharacteristicNotify can advance the flow if notifications have not finished
			// yet.
			case 10001: {
				List responseList = PacketBuilder.buildQueryPackets(sequence);
				if (responseList != null && responseList.size() != 0) {
					sendPacketList(responseList, CharacteristicWriteType.RESPONSE_WECHAT_AUTH);
					this.authenticated = true;
					// If notifications already completed, the next step must be
					// WRITE_AUTH_RESPONSE_FOR_WECHAT, and the queue head is written. Any other
					// step cancels the connection.
					if (this.connected) {
						this.measureHandler = nextFlowState();
						if (this.measureHandler == ConnectStep.WRITE_AUTH_RESPONSE_FOR_WECHAT) {
							operation = (BleCommand) resultQueue.peek();
							writeResponsePacket(operation);
							return;
						}
						this.printLogMessage(getGeneralLogInfo(deviceId, "next step is error when receive auth pqcket...", LogEventType.Program_Exception, null, false));
						this.cleanupConnection(DisconnectStatus.CANCEL);
						return;
					}
					break;
				}
				this.printLogMessage(getGeneralLogInfo(deviceId, "failed to get auth response with protobuf,is null...", LogEventType.Program_Exception, null, false));
				this.cleanupConnection(DisconnectStatus.CANCEL);
				return;
			}
			// A data packet first moves the flow on from the init step. It is then accepted only
			// in WAITING_TO_RECEIVE_DATA, and in any other step the connection is cancelled.
			case 10002:
				if (this.measureHandler == ConnectStep.WRITE_INIT_RESPONSE_FOR_WECHAT) {
					this.measureHandler = nextFlowState();
				}
				if (this.measureHandler == ConnectStep.WAITING_TO_RECEIVE_DATA) {
					if (ProtocolType.WECHAT_PEDOMETER == protocolType) {
						handleWechatPedometerData(body, sequence);
						// Unlike sendPacket, the head is peeked rather than removed, so it stays
						// queued after the write is started.
						if (!this.isWriting() && resultQueue != null) {
							operation = (BleCommand) resultQueue.peek();
							writeResponsePacket(operation);
							return;
						}
						break;
					}
					if (ProtocolType.WECHAT_CALL_PEDOMETER == protocolType) {
						handleWechatCallPedometerData(body, sequence);
						if (!this.isWriting() && resultQueue != null) {
							operation = (BleCommand) resultQueue.peek();
							writeResponsePacket(operation);
							return;
						}
						break;
					}
					// Only WECHAT_PEDOMETER and WECHAT_CALL_PEDOMETER have data handlers here. Any
					// other protocol type that reaches this point cancels the connection.
					this.printLogMessage(getGeneralLogInfo(deviceId, "undefine protocol,reject connection..." + protocolType, LogEventType.Warning_Message, null, false));
					this.cleanupConnection(DisconnectStatus.CANCEL);
					return;
				}
				this.printLogMessage(getGeneralLogInfo(deviceId, "no login packet were received,reject connection...", LogEventType.Warning_Message, null, false));
				this.cleanupConnection(DisconnectStatus.CANCEL);
				return;
			case 10003: {
				// The init packet marks the connection CONNECTED_SUCCESS before the time-sync
				// reply is built, so listeners hear of success even if building the reply fails
				// and cancels the connection.
				this.initResponded = true;
				this.onConnectStateChanged(DeviceConnectState.CONNECTED_SUCCESS);
				List responseList = PacketBuilder.buildTimeSyncPackets(sequence);
				if (responseList != null && responseList.size() != 0) {
					sendPacketList(responseList, CharacteristicWriteType.RESPONSE_WECHAT_INIT);
					// If the flow is still waiting in the init step, that step writes the queue
					// head. Otherwise the reply stays queued for a later drain.
					if (this.measureHandler == ConnectStep.WRITE_INIT_RESPONSE_FOR_WECHAT) {
						handleProtocolStep(this.measureHandler);
						return;
					}
					break;
				}
				this.printLogMessage(getGeneralLogInfo(deviceId, "failed to get init response with protobuf,is null...", LogEventType.Program_Exception, null, false));
				this.cleanupConnection(DisconnectStatus.CANCEL);
				return;
			}
			default:
				break;
		}
	}

	// Decodes a WECHAT_CALL_PEDOMETER data body and replies according to its profile. The first
	// two hex characters of the decoded data pick the profile.
	private void handleWechatCallPedometerData(String body, String sequence) {
		byte[] bytes = ByteFormatter.hexToBytes(body);
		String data = "";
		String command = "";
		// If the hex conversion fails, data and command stay empty and the profile is taken from
		// an empty command string.
		if (bytes != null) {
			data = PacketBuilder.decodeRequestData(bytes);
			if (data != null && data.length() != 0) {
				command = data.substring(0, 2);
			}
		}
		new ArrayList<>();
		PacketProfile profile = PacketBuilder.profileFromHex(command);
		Integer.toHexString(profile.getCommndValue());
		// Daily measurement, device info and sleep data get no reply and are not passed on.
		if (PacketProfile.DAILY_MEASUREMENT_DATA == profile || PacketProfile.PEDOMETER_DEVIE_INFO == profile || PacketProfile.SLEEP_DATA == profile) {
			return;
		}
		// The 80 profile is answered with a segment built from the user's weight, height and
		// weekly step target, or with a plain switch reply when no user info is stored. It is then
		// passed on.
		if (PacketProfile.PEDOMETER_DATA_80 == profile) {
			PedometerUserInfo userInfo = UserInfoManager.getInstance().getPedometerUserInfo(deviceInfo, state);
			List responseList;
			if (userInfo != null) {
				responseList = PacketBuilder.buildSwitchPackets(sequence, true, PacketBuilder.buildSegmentString("80", userInfo.getWeight(), userInfo.getHeight(), userInfo.getWeekTargetSteps(), 0));
				BleLogger.log(this, "Response for 80 with user info>> " + responseList, 3);
			} else {
				responseList = PacketBuilder.buildSwitchPackets(sequence, true, command);
				BleLogger.log(this, "Response for 80 without user info>> " + responseList, 3);
			}
			sendPacketList(responseList, CharacteristicWriteType.RESPONSE_WECHAT_DATA_CONFIRM);
			if (this.getProtocolConfig() != null) {
				this.getProtocolConfig().onDataReceived(deviceInfo, data, profile);
			}
			return;
		}
		// Profiles that PacketBuilder does not support are logged and dropped with no reply.
		if (!PacketBuilder.isSupportedProfile(profile)) {
			BleLogger.log(this, "Error,failed to parse wechat call pedometer data..." + body, 1);
			return;
		}
		List responseList;
		// For the 8C profile, characters 2 to 4 give the push type. "92" maps to the call-reminder
		// profile and any other value to the alarm-clock profile, and the reply carries that type
		// as a suffix.
		if (PacketProfile.PEDOMETER_DATA_8C == profile) {
			String pushType = data.substring(2, 4);
			List pushResponseList = PacketBuilder.buildSwitchPacketsWithSuffix(sequence, true, command, pushType);
			PacketProfile pushProfile = PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER;
			if ("92".equalsIgnoreCase(pushType)) {
				pushProfile = PacketProfile.PUSH_CALLS_TO_REMIND_TO_PEDOMETER;
			}
			this.getConnectionHandler().onPacketProfileChanged(deviceId, pushProfile);
			responseList = pushResponseList;
		} else {
			responseList = PacketBuilder.buildSwitchPackets(sequence, true, command);
		}
		sendPacketList(responseList, CharacteristicWriteType.RESPONSE_WECHAT_DATA_CONFIRM);
		if (this.getProtocolConfig() != null) {
			this.getProtocolConfig().onDataReceived(deviceInfo, data, profile);
		}
	}

	// Decodes a WECHAT_PEDOMETER data body with decodeResponseData and replies. The C7 profile
	// gets a user-info reply, and every other supported profile gets a plain switch reply.
	private void handleWechatPedometerData(String body, String sequence) {
		byte[] bytes = ByteFormatter.hexToBytes(body);
		String data = "";
		String command = "";
		if (bytes != null) {
			data = PacketBuilder.decodeResponseData(bytes);
			if (data != null && !data.equals("")) {
				command = data.substring(0, 2);
			}
		}
		new ArrayList<>();
		PacketProfile profile = PacketBuilder.profileFromHex(command);
		if (PacketProfile.PEDOMETER_DATA_C7 == profile) {
			PedometerUserInfo userInfo = UserInfoManager.getInstance().getPedometerUserInfo(deviceInfo, state);
			List responseList;
			if (userInfo != null) {
				// Here the height is multiplied by 100 before the segment is built. The 80 reply
				// in handleWechatCallPedometerData passes it unchanged.
				responseList = PacketBuilder.buildSwitchPackets(sequence, true, PacketBuilder.buildSegmentString("C7", userInfo.getWeight(), userInfo.getHeight() * 100.0F, userInfo.getWeekTargetSteps(), 0));
				BleLogger.log(this, "Response for C7 with user info>> " + responseList, 3);
			} else {
				responseList = PacketBuilder.buildSwitchPackets(sequence, true, command);
				BleLogger.log(this, "Response for C7 without user info>> " + responseList, 3);
			}
			sendPacketList(responseList, CharacteristicWriteType.RESPONSE_WECHAT_DATA_CONFIRM);
			if (this.getProtocolConfig() != null) {
				this.getProtocolConfig().onDataReceived(deviceInfo, data, profile);
			}
			return;
		}
		// As in the call variant, unsupported profiles are logged and dropped with no reply.
		if (!PacketBuilder.isSupportedProfile(profile)) {
			BleLogger.log(this, "Error,failed to parse wechat pedometer data..." + body, 1);
			return;
		}
		sendPacketList(PacketBuilder.buildSwitchPackets(sequence, true, command), CharacteristicWriteType.RESPONSE_WECHAT_DATA_CONFIRM);
		if (this.getProtocolConfig() != null) {
			this.getProtocolConfig().onDataReceived(deviceInfo, data, profile);
		}
	}

	// Queues each string on the WECHAT_* write characteristic with square brackets removed, in
	// list order. It never starts a write, so callers drain resultQueue themselves.
	private void sendPacketList(List packets, CharacteristicWriteType packetFormat) {
		if (packets != null && packets.size() > 0) {
			UUID serviceUUID = BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT;
			UUID characteristicUUID = BleGattUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID;
			for (int i = 0; i < packets.size(); i++) {
				// For example, "[0A 1B]" is sent as "0A 1B".
				sendResponseString(((String) packets.get(i)).replace("[", "").replace("]", ""), serviceUUID, characteristicUUID, 2, PacketProfile.PACKET_RESPONSE_COMMAND, packetFormat);
			}
		}
	}

	// Set by the BluetoothDevice connect overload and read by onReconnect and
	// handlePushAlarmClock. The address overload leaves it unchanged.
	private boolean useCallService;

	// Handles a connect timeout. A link that already reached CONNECTED_SUCCESS, or Bluetooth being
	// off, ends the handling. Otherwise the attempt is dropped and a reconnect is scheduled after
	// 5 seconds.
	@Override
	protected void onConnectTimeout() {
		try {
			if (DeviceConnectState.CONNECTED_SUCCESS == connectState) {
				this.printLogMessage(getAdvancedLogInfo(deviceId, "no permission to cancel device connection,state=" + connectState, LogEventType.Warning_Message, null, true));
				return;
			}
			if (!BleStateManager.getInstance().isBluetoothEnabled()) {
				this.printLogMessage(getSupperLogInfo(deviceId, "unhandle connection request,bluetooth status error..", LogEventType.Warning_Message, null, false));
				return;
			}
			// The timed-out link is closed and pending reconnects are cancelled before the state
			// goes back to FREE, so the new attempt passes the FREE check in connectDevice.
			disconnectOnTimeout();
			cancelReconnect();
			this.state = DeviceState.FREE;
			try {
				this.stopped = false;
				Thread.sleep(5000L);
				if (handlerThread != null && !stopped) {
					// Adding twice the count to itself triples it, for example 2 becomes 6. The
					// connect methods use this count for their release-parity check.
					this.reconnectCount += this.reconnectCount * 2;
					handler.post(reconnectTask);
				}
			} catch (InterruptedException ex) {
				EventReporter.getInstance().report(deviceId, LogEventType.Warning_Message, false, "failed to reconnect device,has excception when thread sleep...", null);
				ex.printStackTrace();
				if (handlerThread != null && !stopped) {
					handler.postDelayed(reconnectTask, 5000L);
				}
			}
		} catch (Exception e) {
			this.printLogMessage(getAdvancedLogInfo(deviceId, "faield to handle connection time out,has exception...", LogEventType.Warning_Message, null, false));
			e.printStackTrace();
		}

	}

	// Records the new state and forwards it to the protocol config. Failure and disconnect also
	// make the caller service unavailable and fail a pending heart-rate toggle with code 24.
	void onConnectStateChanged(DeviceConnectState connectState) {
		setConnectState(connectState);
		if (DeviceConnectState.CONNECTED_FAILED == connectState || DeviceConnectState.DISCONNECTED == connectState) {
			if (this.getProtocolConfig() != null) {
				this.getProtocolConfig().onCallerServiceStateChanged(deviceId, CallerServiceState.UNAVAILABLE);
			}
			// During a SYNCING reconnect at the characteristic or connect step, the method returns
			// here. That skips both the heart-rate failure and the forwarding to the protocol
			// config.
			if (this.state == DeviceState.SYNCING && (measureHandler == ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS || measureHandler == ConnectStep.CONNECT_DEVICE)) {
				return;
			}
			this.notifyHeartRateSyncResult(false, 24);

		}
		// Only the four listed states are forwarded, and any other state is recorded without
		// notifying the protocol config.
		if (DeviceConnectState.CONNECTED_SUCCESS != connectState && DeviceConnectState.DISCONNECTED != connectState && DeviceConnectState.CONNECTED_FAILED != connectState && DeviceConnectState.CONNECTING != connectState) {
			return;
		}
		if (this.getProtocolConfig() != null) {
			this.getProtocolConfig().onConnectStateChanged(getFormattedAddress(), connectState, this);
		}
	}

	// Reports a heart-rate toggle result once, cancels its timeout, zeroes lastSyncTime and clears
	// the listener. It does nothing when no toggle is pending.
	void notifyHeartRateSyncResult(boolean syncResult, int code) {
		if (this.heartRateSyncListener == null) {
			return;
		}
		LogInfo logInfo = getSupperLogInfo(logTag, "callback realtime heart rate sync state=" + syncResult + "[" + code + "]", LogEventType.Callback_Message, null, true);
		printLogMessage(logInfo);
		cancelTimeout();
		lastSyncTime = 0;
		if (syncResult) {
			this.heartRateSyncListener.onSuccess(deviceId);
		} else {
			this.heartRateSyncListener.onFailure(code);
		}
		// The listener is cleared after the call, so a duplicate notify result is ignored.
		this.heartRateSyncListener = null;
	}

	// True while a call-service session is switching to user-defined characteristics. It changes
	// how handleProtocolStep and notifyCharacteristicStatus handle characteristic setup, and it is
	// cleared on every connect and cleanup.
	private boolean userDefinedSync;

	// Passed to every BleConnection that connectDevice creates.
	private ConnectionListener writeCallback = new ProtocolDataCallback(this);

	/**
	 * 连接callback
	 */
	private GattEventListener connectCallback = new DeviceGattCallback(this);

	// The characteristic list searched for the heart-rate characteristic and used to enable the
	// "A701" characteristic during an lsf upgrade.
	LinkedList syncQueue;

	// Enables or disables notifications on the heart-rate characteristic with a 5 second timeout.
	// The state text is used only in the log.
	void sendHeartRateSyncCommand(RealtimeHeartRateDataSyncState status) {
		String state = "Disable";
		if (RealtimeHeartRateDataSyncState.START == status) {
			state = "Enable";
		}
		// Nothing is sent without a found characteristic, a waiting listener and a state other
		// than UNKNOWN. In that case no timeout is posted either.
		if (this.heartRateCharacteristic == null || this.heartRateSyncListener == null || RealtimeHeartRateDataSyncState.UNKNOWN == this.heartRateSyncState) {
			return;
		}
		// The timeout is posted before the queue check, so a toggle that cannot be written now
		// still ends through timeoutTask.
		this.cancelTimeout();
		this.handler.postDelayed(timeoutTask, 5000L);

		if (this.isWriting() || resultQueue == null || resultQueue.size() != 0) {
			return;
		}
		// lastSyncTime is set only when the write is actually issued. handleDataPackage later
		// reads it to clear a stuck writing flag.
		this.lastSyncTime = System.currentTimeMillis();
		LogInfo logInfo = getSupperLogInfo(logTag, "try to sync realtime heart rate,status=" + state, LogEventType.Operating_Msg, null, true);
		this.printLogMessage(logInfo);
		// The characteristic is wrapped in a one-element queue because enableCharacteristics and
		// disableCharacteristics take a queue.
		Queue q = new LinkedList<GattCharacteristicInfo>();
		q.add(heartRateCharacteristic);
		if (RealtimeHeartRateDataSyncState.START == status) {
			this.enableCharacteristics(q, null);
		} else {
			this.disableCharacteristics(q, null);
		}
	}

	// Turns realtime heart-rate notifications on or off. Failure codes are 7 when not connected or
	// not waiting for data, 8 when the characteristic is missing and -1 when a toggle is already
	// pending.
	public void setRealtimeHeartRateSync(boolean status, OnSettingListener settingListener) {
		if (this.getConnectState() != DeviceConnectState.CONNECTED_SUCCESS || this.measureHandler != ConnectStep.WAITING_TO_RECEIVE_DATA) {
			this.printLogMessage(getGeneralLogInfo(deviceId, "failed to sync real time heart rate data,state=" + this.getConnectState() + "; step=" + this.measureHandler, LogEventType.Operating_Msg, null, false));
			settingListener.onFailure(7);
			return;
		}
		// The characteristic is looked up again on each call, so a new syncQueue after a reconnect
		// is used.
		this.heartRateCharacteristic = UuidFormatter.findHeartRateCharacteristic(syncQueue);

		if (this.heartRateCharacteristic == null) {
			this.printLogMessage(getGeneralLogInfo(deviceId, "failed to sync real time heart rate data,unsupported", LogEventType.Operating_Msg, null, false));
			settingListener.onFailure(8);
			return;
		}
		// A request for the state already recorded succeeds at once with logTag and sends nothing.
		if (this.heartRateSyncState == RealtimeHeartRateDataSyncState.START && status) {
			settingListener.onSuccess(logTag);
			return;
		} else if (this.heartRateSyncState == RealtimeHeartRateDataSyncState.STOP && !status) {
			settingListener.onSuccess(logTag);
			return;
		} else if (this.heartRateSyncListener != null) {
			this.printLogMessage(getGeneralLogInfo(logTag, "no permission to sync realtime heart rate again,status=" + status, LogEventType.Operating_Msg, null, true));
			settingListener.onFailure(-1);
			return;
		}
		// The state and listener are set before the command runs, since sendHeartRateSyncCommand
		// returns early while either is unset.
		this.heartRateSyncState = status ? RealtimeHeartRateDataSyncState.START : RealtimeHeartRateDataSyncState.STOP;
		this.heartRateSyncListener = settingListener;
		this.sendHeartRateSyncCommand(this.heartRateSyncState);

	}

}
