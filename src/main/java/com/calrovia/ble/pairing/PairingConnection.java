/*
 * Runs a Bluetooth LE pairing session as a sequence of ConnectStep values on top of
 * BaseConnection. connect checks state and address, clears the per-session fields, bonds when the
 * device supports binding, and hands over to the base connection with a ConnectStateHandler.
 * executeStep runs one step, either writing a command through writeData or recursing into
 * nextStep. advanceStep, handleCharacteristicStatus, saveRandomNumber and savePassword decide when
 * the sequence moves on after writes and notifications, and some steps are only recorded until an
 * outside call such as bindUser or a disconnect resumes them. The session ends through
 * handleDisconnect or one of the notify methods, which set deviceState back to FREE.
 */
package com.calrovia.ble.pairing;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Message;

import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.protocol.worker.BaseConnection;
import com.calrovia.ble.bean.DeviceUserInfo;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerAlarmClock;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUnit;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProductUserInfoType;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.state.BleStateManager;
import com.calrovia.ble.config2.GattUuids;
import com.calrovia.ble.config2.CryptoUtil;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.protocol.worker.ConnectStateListener;
import com.calrovia.ble.gatt.info.GattMessage;
import com.calrovia.ble.push.UserInfoManager;
import com.calrovia.ble.push.setting.BasePushMessage;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UserInfoParser;
import com.calrovia.ble.sleep.UuidFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

@SuppressLint({"DefaultLocale", "InlinedApi"})
public class PairingConnection extends BaseConnection {

	// Reconnect attempt counter: reconnect increments it, tryReconnect stops retrying once it
	// reaches 5, and handleDisconnect resets it to 0.
	int reconnectCount;

	// Both arrays hold four bytes copied from bytes 1 to 4 of a device notification;
	// resetPairingState reallocates them on every connect.
	private byte[] randomNumber, password;
	// passwordSaved together with characteristicsEnabled gates leaving the
	// SET_NOTIFY_FOR_CHARACTERISTICS step, whichever of the two events arrives last.
	private boolean passwordSaved, passwordReceived;
	// The broadcast-ID write completing and the random-number notification can arrive in either
	// order, so each flag records its event and whichever comes second runs the next step.
	private boolean randomNumberReceived, broadcastIdSent;
	// After a reset unbindUserNumber is -1 and userNumber is 0, the two values validateUser
	// rejects, so a zero userNumber means no user has been bound yet.
	private int unbindUserNumber, userNumber;
	private String userName;
	// Service that writeData targets; advanceStep logs characters 4 to 8 of its string form, the
	// 16-bit part of a base-style 128-bit UUID.
	UUID serviceUuid;
	ProtocolType protocolType;
	// Collects DeviceUserInfo entries from onUserListItemReceived until the device's maximum user
	// count is reached.
	List userInfoList;

	private ConnectStateListener connectStateHandler = new ConnectStateHandler(this);

	// stepQueue and currentItem are cleared so no step can run before connect supplies a request
	// queue.
	public PairingConnection(String macAddress, LsDeviceInfo mDevice, Context context) {
		super(macAddress);
		super.initialize(macAddress, mDevice, context);
		reconnectCount = 0;
		stepQueue = null;
		currentItem = null;
	}

	/**
	 * Returns the connection state.
	 * 
	 */
	@Override
	public DeviceConnectState getConnectState() {
		return connectState;
	}

	@Override
	public void setEventCallback(BleEventCallback eventCallback) {
		this.eventCallback = eventCallback;
	}

	@Override
	public void onPushMessage(BasePushMessage msg) {
	}

	@Override
	public void connect(String macAddress, Queue requestQueue, DeviceState deviceStatus) {
		// Only a FREE connection accepts a request; a connect during pairing or any other state is
		// logged and ignored.
		if (DeviceState.FREE != this.deviceState) {
			String info = "failed to send connect device request,status error=" + this.deviceState;
			this.printLogMessage(this.getGeneralLogInfo(this.deviceInfo.getMacAddress(), info, LogEventType.Warning_Message, null, false));
			return;
		}
		// checkBluetoothAddress accepts only six colon-separated uppercase hex pairs, so a
		// lowercase address is rejected here.
		if (!BluetoothAdapter.checkBluetoothAddress(macAddress) || requestQueue == null) {
			String info = "failed to send connect device request with address=" + macAddress;
			this.printLogMessage(this.getGeneralLogInfo(this.deviceInfo.getMacAddress(), info, LogEventType.Warning_Message, null, false));
			return;
		}
		// Resetting before every attempt, reconnects included, keeps password, random number and
		// user fields from a previous attempt from leaking in.
		resetPairingState();
		BluetoothDevice device = BleStateManager.getInstance().getRemoteDevice(macAddress);
		if (null != device && null != deviceInfo && this.deviceInfo.isSupportedBinding()) {
			BleStateManager.getInstance().bindDevice(device);
		}
		super.connect(macAddress, requestQueue, connectStateHandler, deviceStatus);
	}

	@Override
	public void connectDevice(BluetoothDevice device, Queue requestQueue, boolean isOnSyncTask, DeviceState deviceStatus) {

	}

	@Override
	public void disconnect() {
		// Pending reconnect posts are removed before the link is closed, so a queued reconnect
		// cannot reopen it; REQUEST then keeps handleDisconnect from sending a disconnect
		// notification.
		cancelCallbacks();
		this.disconnectGatt();
		super.releaseResources();
		this.handleDisconnect(DisconnectStatus.REQUEST);
	}

	// Resumes a session parked at WRITE_BIND_USER_NUMBER by advanceStep. For example, bindUser(3,
	// "Ann") at that step stores both values and writes the bind command, while bindUser(0, "Ann")
	// fails validation, cancels the connection and returns false.
	public boolean bindUser(int bindUserNumber, String bindUserName) {
		if (validateUser(bindUserNumber, bindUserName)) {
			this.userNumber = bindUserNumber;
			this.userName = bindUserName;
			if (this.currentStep == ConnectStep.WRITE_BIND_USER_NUMBER) {
				this.executeStep(this.currentStep);
				return true;
			} else {
				BleLogger.log(this, "Error,failed to bind device user -" + this.currentStep, 1);
				this.handleDisconnect(DisconnectStatus.CANCEL);
				return false;
			}
		}
		this.handleDisconnect(DisconnectStatus.CANCEL);
		return false;
	}

	@Override
	protected void handleMessage(Message msg) {

	}

	@Override
	public String getDeviceId() {
		return macAddress;
	}

	@Override
	protected void handleConnectTimeout() {

	}

	@Override
	protected void reconnect() {
		String log = "failed to reconnect device,bluetooth status error..";
		// With Bluetooth off the pairing is reported as failed with -1, which also sets
		// deviceState back to FREE.
		if (!BleStateManager.getInstance().isBluetoothEnabled()) {
			this.printLogMessage(this.getSupperLogInfo(macAddress, log, LogEventType.Reconnect_Message, null, false));
			this.notifyPairResult(this.deviceInfo, -1);
			return;
		}
		// Forcing FREE lets the connect call below pass its state check; a fresh pairing queue is
		// built because the previous one was consumed.
		this.deviceState = DeviceState.FREE;
		this.reconnectCount++;
		log = "reconnect device with count=" + reconnectCount;
		this.printLogMessage(this.getSupperLogInfo(macAddress, log, LogEventType.Reconnect_Message, null, true));
		Queue requestQueue = QueueFactory.createPairingQueue(deviceInfo);
		this.connect(macAddress, requestQueue, DeviceState.PAIRING);
	}

	@Override
	protected void onWriteTimeout(GattMessage gattMessage) {

	}

	@Override
	protected void onReadCharacterTimeout(GattMessage gattMessage) {

	}

	@Override
	protected void onIndicateTimeout(GattMessage gattMessage) {

	}

	// Clears the per-attempt handshake state; the same flag line is repeated and has no further
	// effect.
	private void resetPairingState() {
		this.characteristicsEnabled = false;
		this.characteristicsEnabled = false;
		passwordSaved = false;
		password = new byte[4];
		randomNumber = new byte[4];
		userInfoList = new ArrayList();
		userNumber = 0;
		unbindUserNumber = -1;
		randomNumberReceived = false;
		broadcastIdSent = false;
	}

	// During pairing, a disconnect at WAITING_FOR_DISCONNECT is the expected end and runs that
	// step to report its result; a disconnect at any other step reports pairing failure (-1).
	// Timers and reconnect posts are cleared in both cases.
	@SuppressLint("NewApi")
	void handleDisconnect(DisconnectStatus status) {
		if (DeviceState.PAIRING == deviceState) {
			// 处理断开连接后的状态
			if (this.currentStep == ConnectStep.WAITING_FOR_DISCONNECT) {
				this.executeStep(this.currentStep);
			} else {
				this.printLogMessage(this.getPrintLogInfo("failed to pair device,status error >>" + this.currentStep, 1));
				this
						.notifyPairResult(this.deviceInfo, -1);
			}
		}
		super.stopTimers();
		this.cancelCallbacks();
		this.reconnectCount = 0;
		// A REQUEST disconnect came from disconnect() itself, so only other causes are reported
		// through notifyDisconnect.
		if (DisconnectStatus.REQUEST != status) {
			this.notifyDisconnect(status);
		}
	}

	// The handler may not exist yet, hence the null check; both reconnect runnables are removed so
	// neither fires after teardown.
	final void cancelCallbacks() {
		if (null != handler) {
			// removes any pending posts of the runnables in the handler queue
			handler.removeCallbacks(reconnectRunnable);
			handler.removeCallbacks(reconnectTask);
		}
	}

	// While fewer than 5 attempts have been counted, reconnectTask is posted after 1000 ms; after
	// that the session is cancelled, deviceState set to FREE and DISCONNECTED reported.
	// handleDisconnect here also resets reconnectCount to 0.
	final void tryReconnect() {
		// 尝试重连设备
		if (this.reconnectCount < 5) {
			this.printLogMessage(this.getPrintLogInfo("reconnect device with count=" + this.reconnectCount, 1));
			handler.postDelayed(reconnectTask, 1000);
		} else {
			this.printLogMessage(this.getPrintLogInfo("failed to reconnect device with count=" + this.reconnectCount, 1));
			this.handleDisconnect(DisconnectStatus.CANCEL);
			this.deviceState = DeviceState.FREE;
			if (this.getEventCallback() != null) {
				DeviceConnectState deviceConnectState = DeviceConnectState.DISCONNECTED;
				this.getEventCallback().onDeviceConnectStateChanged(getDeviceId(), deviceConnectState, this);
			}
		}
	}

	Runnable reconnectRunnable = new ReconnectRunnable(this);

	// Rejects user numbers 0 and -1 and names that are null or longer than 16 characters; other
	// numbers and an empty name pass.
	private boolean validateUser(int bindUserNumber, String bindUserName) {

		if (bindUserNumber == -1 || bindUserNumber == 0) {
			BleLogger.log(this, "Error,userNumber is inValid:" + bindUserNumber, 1);
			return false;
		}
		if (bindUserName == null || bindUserName.length() > 16) {
			BleLogger.log(this, "Error,userName is inValid:" + bindUserName, 1);
			return false;
		}
		return true;
	}

	// Byte 0 of the notification is skipped, so the array needs at least five bytes.
	void saveRandomNumber(byte[] bytes) {
		this.randomNumber[0] = bytes[1];
		this.randomNumber[1] = bytes[2];
		this.randomNumber[2] = bytes[3];
		this.randomNumber[3] = bytes[4];
		this.randomNumberReceived = true;

		// if broadcast ID response already received
		if (DeviceState.PAIRING == deviceState && this.currentStep == ConnectStep.WRITE_BROADCAST_ID && this.broadcastIdSent
				&& this.randomNumberReceived) {
			this.executeStep(this.nextStep());
		}
	}

	// The password is accepted only while pairing at SET_NOTIFY_FOR_CHARACTERISTICS; at any other
	// point the session is cancelled.
	void savePassword(byte[] bytes) {
		if (this.password == null || bytes == null)
			return;

		if (DeviceState.PAIRING != this.deviceState || this.currentStep != ConnectStep.SET_NOTIFY_FOR_CHARACTERISTICS) {
			this.printLogMessage(this.getPrintLogInfo("failed to save with password,status >>" + this.deviceState + "; step >>" + this.currentStep, 1));
			this.handleDisconnect(DisconnectStatus.CANCEL);
			return;
		}
		this.password[0] = bytes[1];
		this.password[1] = bytes[2];
		this.password[2] = bytes[3];
		this.password[3] = bytes[4];
		this.passwordSaved = true;
		// if characteristics notification already set
		if (this.passwordSaved && this.characteristicsEnabled) {
			this.executeStep(this.nextStep());
		}

	}

	// Each notification adds one user. For example, with a maximum of 4 the fourth entry delivers
	// a copy of the list and starts a new one, provided a callback is set and the count is below
	// 9.
	void onUserListItemReceived(byte[] bytes) {
		int userNumber = UserInfoParser.parseUserNumber(bytes);
		String userName = UserInfoParser.parseUserName(bytes);

		DeviceUserInfo userInfo = new DeviceUserInfo(userNumber, userName);
		userInfo.setDeviceId(this.deviceInfo.getDeviceId());
		this.userInfoList.add(userInfo);
		// all user received
		if (this.userInfoList.size() == this.deviceInfo.getMaxUserQuantity()) {
			if (this.userInfoList.size() < 9) {
				if (this.getEventCallback() != null) {
					ArrayList deviceUserList = new ArrayList(userInfoList);
					this.getEventCallback().onDeviceListReceived(macAddress, deviceUserList);
					userInfoList = new ArrayList<DeviceUserInfo>();
				}

			}
		}

		else if (this.deviceInfo.getMaxUserQuantity() == 0) {
			handler.removeCallbacks(userListRunnable);
			String log = "init device user list callback runnable....";
			this.printLogMessage(this.getGeneralLogInfo(macAddress, log, LogEventType.Warning_Message, null, true));
			handler.postDelayed(userListRunnable, 2000);
		}

	}

	private Runnable userListRunnable = new UserListRunnable(this);

	// Type "04" reports pedometer user info; types "01" and "02" report weight user info and
	// vibration-voice settings when stored; other types report nothing.
	private void sendProductUserInfo() {
		BleEventCallback callback = this.getEventCallback();
		if (callback == null)
			return;

		String deviceType = this.deviceInfo.getDeviceType();
		if (deviceType.equals("04")) {
			PedometerUserInfo pedometerUserInfo = UserInfoManager.getInstance().getPedometerUserInfo(this.deviceInfo, DeviceState.PAIRING);
			if (pedometerUserInfo != null) {
				callback.onUserInfoReceived(this.deviceInfo, pedometerUserInfo.getDeviceId(), ProductUserInfoType.PEDOMETER_USER_INFO);
			}
		} else if (deviceType.equals("02") || deviceType.equals("01")) {

			WeightUserInfo weightUserInfo = UserInfoManager.getInstance().getWeightUserInfo(this.deviceInfo, DeviceState.PAIRING);
			if (weightUserInfo != null) {
				callback.onUserInfoReceived(this.deviceInfo, weightUserInfo.getDeviceId(), ProductUserInfoType.WEIGHT_USER_INFO);
			}
			Object vibrationUserInfo = UserInfoManager.getInstance().getVibrationVoice(this.deviceInfo, DeviceState.PAIRING);
			if (vibrationUserInfo != null) {
				this.getEventCallback().onUserInfoReceived(this.deviceInfo, this.deviceInfo.getDeviceId(), ProductUserInfoType.VIBRATION_VOICE);
			}
		}
	}

	// Moves the sequence on after the current step's write. Several steps only record the next
	// step and wait: WRITE_XOR_RESULTS when bindUser must supply the user, WRITE_UTC_TIME under
	// the blood-pressure command-start protocol, and WRITE_DISCONNECT, WRITE_DELETE_USER_RECORD
	// and WRITE_DEVICE_UNIT, whose recorded step handleDisconnect runs if it is
	// WAITING_FOR_DISCONNECT.
	final void advanceStep() {
		if (this.currentStep == ConnectStep.WRITE_BROADCAST_ID) {
			this.broadcastIdSent = true;
			// if random number response already received
			if (this.randomNumberReceived && this.broadcastIdSent) {
				this.executeStep(this.nextStep());
			}
		} else if (this.currentStep == ConnectStep.WRITE_XOR_RESULTS) {
			// A pending WRITE_BIND_USER_NUMBER is only stored as currentStep, so the session waits
			// for bindUser before writing it.
			ConnectStep nextStep = this.nextStep();
			if (nextStep == ConnectStep.WRITE_BIND_USER_NUMBER) {
				BleLogger.log(this, "Pro(A3)-Pair,service uuid-" + this.serviceUuid.toString().substring(4, 8), 3);
				// wait for bindUser() to write the user number
				this.currentStep = nextStep;
			} else {
				BleLogger.log(this, "Pro(A2)-Pair,service uuid-" + this.serviceUuid.toString().substring(4, 8), 3);
				this.executeStep(nextStep);
			}

		} else if (this.currentStep == ConnectStep.WRITE_USER_INFO) {
			// report the written user information
			sendProductUserInfo();
			this.executeStep(this.nextStep());
		} else if (this.currentStep == ConnectStep.WRITE_VIBRATION_VOICE) {
			this.sendProductUserInfo();
			this.executeStep(this.nextStep());
		} else if (this.currentStep == ConnectStep.WRITE_ALARM_CLOCK) {
			// The stored alarm clock is reported only if both a callback and an alarm clock exist,
			// but the sequence continues either way.
			PedometerAlarmClock alarmClock = UserInfoManager.getInstance().getPedometerAlarmClock(this.deviceInfo,
					DeviceState.PAIRING);
			BleEventCallback callback = this.getEventCallback();
			if (callback != null)
				if (alarmClock != null) {
					callback.onUserInfoReceived(deviceInfo, alarmClock.getDeviceId(), ProductUserInfoType.PEDOMETER_ALARM_CLOCK);
				}
			this.executeStep(this.nextStep());

		} else if (this.currentStep == ConnectStep.WRITE_UTC_TIME) {
			// Under the blood-pressure command-start protocol the next step is only recorded;
			// other protocols run it at once.
			if (this.deviceInfo.getProtocolType().equals(ProtocolType.BLOOD_PRESSURE_COMMAND_START_PROTOCOL.toString()))
				this.currentStep = this.nextStep();
			else
				this.executeStep(this.nextStep());

		} else if (this.currentStep == ConnectStep.WRITE_DISCONNECT) {
			// Reconnect posts are cleared before the device drops the link after the disconnect
			// command.
			cancelCallbacks();
			// 只更新下步骤
			this.currentStep = this.nextStep();
		}

		else if (this.currentStep == ConnectStep.WRITE_DELETE_USER_RECORD

				|| this.currentStep == ConnectStep.WRITE_DEVICE_UNIT) {
			// 只更新下步骤
			this.currentStep = this.nextStep();
		} else

			this.executeStep(this.nextStep());
	}

	// Every command goes to the download command characteristic of serviceUuid; sendNext starts
	// transmitting whatever writeOrQueue queued.
	private void writeData(byte[] bytes) {

		this.writeOrQueue(bytes, this.serviceUuid, GattUuids.DOWNLOAD_INFORMATION_OR_COMMAND_CHARACTERISTIC_UUID, 2, PacketProfile.UNKNOWN, CharacteristicWriteType.UNKNOWN);
		this.sendNext();
	}

	void handleCharacteristicStatus(CharacteristicStatus status) {

		// 血压测量指令协议
		if (this.protocolType == ProtocolType.BLOOD_PRESSURE_COMMAND_START_PROTOCOL) {
			ConnectStep nextStep = this.nextStep();
			if (nextStep == ConnectStep.WRITE_START_MEASURE_COMMAND_TO_DEVICE) {
				BleLogger.log(this, "waiting for start to measuring,service uuid-" + UuidFormatter.toShortString(this.serviceUuid), 3);
				this.currentStep = nextStep;
				return;
			}
		}

		// Kitchen and generic-fat protocols only record the next step when the status arrives.
		if (this.protocolType == ProtocolType.KITCHEN_PROTOCOL || this.protocolType == ProtocolType.GENERIC_FAT)
			this.currentStep = this.nextStep();

		else if (DeviceState.PAIRING == this.deviceState && this.passwordSaved && this.characteristicsEnabled) {
			// Clearing the flag before advancing means a repeated status cannot run the next step
			// twice.
			this.characteristicsEnabled = false;
			this.executeStep(this.nextStep());
		}

	}

	// Runs one step; steps with nothing to send recurse into nextStep, and any step without a case
	// cancels the session.
	void executeStep(ConnectStep step) {
		switch (step) {
		case READ_DEVICE_INFO: {
			// Characteristics are read only when needsDeviceInfo reports missing information;
			// otherwise the step is skipped.
			if (this.needsDeviceInfo())
				super.readCharacteristics((List) null);
			else
				this.executeStep(this.nextStep());
			break;
		}
		case RECEIVE_PASSWORD: {
			this.passwordReceived = false;
			// The password from savePassword is stored as hex on deviceInfo, where
			// WRITE_XOR_RESULTS reads it back.
			this.deviceInfo.setPassword(ByteFormatter.toHexString(this.password));
			this.executeStep(this.nextStep());
			break;
		}
		case WRITE_BROADCAST_ID: {
			byte[] content = null;
			// A known broadcast ID is reused; otherwise a generated command is sent and bytes 1 to
			// 4 are stored as the ID, so WRITE_BROADCAST_ID_ON_SYNC can rebuild the same command
			// later.
			if (this.deviceInfo.getBroadcastID() != null && this.deviceInfo.getBroadcastID().length() > 0)
				content = CryptoUtil.buildBroadcastIdCommand(this.deviceInfo.getBroadcastID());
			else {
				content = CryptoUtil.getBroadcastId();
				byte[] broadcastID = new byte[4];
				broadcastID[0] = content[1];
				broadcastID[1] = content[2];
				broadcastID[2] = content[3];
				broadcastID[3] = content[4];
				this.deviceInfo.setBroadcastID(ByteFormatter.toHexString(broadcastID));
			}
			this.writeData(content);
			break;
		}
		case RECEIVE_RANDOM_NUMBER:
			this.executeStep(this.nextStep());
			break;

		case WRITE_XOR_RESULTS: {
			// Without a stored password or random number there is nothing to combine, so the
			// session is cancelled.
			if (this.deviceInfo.getPassword() == null || this.randomNumber == null)
				this.handleDisconnect(DisconnectStatus.CANCEL);
			else {
				byte[] displayData = CryptoUtil.xorWithKey(this.deviceInfo.getPassword(), this.randomNumber);
				writeData(displayData);
			}
			break;
		}

		case SET_NOTIFY_FOR_CHARACTERISTICS: {
			// The flag is cleared before enabling, so handleCharacteristicStatus advances only
			// once this enable completes.
			this.characteristicsEnabled = false;
			super.enableCharacteristics(null, gattServiceInfo.getEnableCharacteristics());
			break;
		}
		case OPERATING_SET_NOTIFY_FOR_KITCHEN_SCALE: {
			this.characteristicsEnabled = false;
			super.enableCharacteristics(null, gattServiceInfo.getEnableCharacteristics());
			break;
		}
		case WRITE_BIND_USER_NUMBER:
			byte[] displayData = CryptoUtil.buildBindUserCommand(this.userNumber, this.userName);
			writeData(displayData);
			break;
		case WRITE_START_MEASURE_COMMAND_TO_DEVICE:
			this.executeStep(this.nextStep());
			break;
		case WRITE_UNBIND_USER_NUMBER:
			displayData = CryptoUtil.buildUnbindUserCommand(this.unbindUserNumber);
			writeData(displayData);
			break;
		case WRITE_USER_INFO:
			displayData = this.currentItem.getContent();
			// For a bound user the user number replaces byte 2 of the queued content; for example
			// userNumber 3 sets content[2] to 3, and content of 3 bytes or fewer is sent
			// unchanged.
			if (DeviceState.PAIRING == this.deviceState && displayData != null && displayData.length > 3
					&& this.userNumber != 0) {
				displayData[2] = (byte) this.userNumber;
			}
			writeData(displayData);
			break;
		case WRITE_ALARM_CLOCK:
			displayData = this.currentItem.getContent();
			writeData(displayData);

			break;
		case WRITE_VIBRATION_VOICE: {
			displayData = this.currentItem.getContent();
			writeData(displayData);

		}
			break;
		case WRITE_USER_MESSAGE_TO_PEDOMETER:
			displayData = this.currentItem.getContent();
			writeData(displayData);
			break;
		case WRITE_CURRENT_STATE_TO_PEDOMETER:
			displayData = this.currentItem.getContent();
			writeData(displayData);
			break;
		case WRITE_TARGET_STATE_TO_PEDOMETER:
			displayData = this.currentItem.getContent();
			writeData(displayData);

			break;
		case WRITE_UNIT_CONVERSION_TO_PEDOMETER:
			displayData = this.currentItem.getContent();
			writeData(displayData);

			break;
		case WRITE_PEDOMETER_USER_INFO_DONE:
			this.sendProductUserInfo();
			this.executeStep(this.nextStep());
			break;
		case WRITE_UTC_TIME: {
			displayData = this.currentItem.getContent();

			writeData(displayData);

			break;
		}
		case WRITE_DISCONNECT: {
			displayData = this.currentItem.getContent();

			writeData(displayData);

			break;

		}
		// Nothing is written and no step follows, so the sequence rests here.
		case WAITING_TO_RECEIVE_DATA:
			BleLogger.log(this, "waiting to receive the measure data ...", 2);

			break;
		case WRITE_CURRENT_STATE_FOR_PEDOMETER_A2:

			displayData = this.currentItem.getContent();
			writeData(displayData);
			break;
		case WRITE_BROADCAST_ID_ON_SYNC:
			// Only an existing broadcast ID is sent on sync; no new one is generated.
			byte[] content = null;
			if (this.deviceInfo.getBroadcastID() != null && this.deviceInfo.getBroadcastID().length() > 0)
				content = CryptoUtil.buildBroadcastIdCommand(this.deviceInfo.getBroadcastID());
			writeData(content);
			break;
		case PROCESSING_PAIRED_RESULTS: {
			BleLogger.log(this, "Done!the pairing is successful.", 1);
			// The MAC address and bound user number are recorded on deviceInfo before success (0)
			// is reported.
			this.deviceInfo.setMacAddress(this.macAddress);
			this.deviceInfo.setDeviceUserNumber(this.userNumber);
			this.notifyPairResult(deviceInfo, 0);
			break;
		}
		case WRITE_DELETE_USER_RECORD: {
			// 清空用户数据
			displayData = this.currentItem.getContent();
			writeData(displayData);

			break;
		}
		case WRITE_DEVICE_UNIT:

			// 发送更新设备单位的指令
			DeviceUnit deviceUnit = DeviceUnit.MMHG;
			if (DeviceUnit.KPA.toString().equalsIgnoreCase(this.deviceInfo.getDeviceUnit())) {
				deviceUnit = DeviceUnit.KPA;
			}
			byte content_unit[] = CryptoUtil.buildDeviceUnitCommand(deviceUnit.getUnitValue());
			writeData(content_unit);

			break;

		case WAITING_FOR_DISCONNECT:
			// A non-empty device unit marks a unit-update session; otherwise the session is
			// reported as clearing user records.
			if (this.deviceInfo.getDeviceUnit() != null && this.deviceInfo.getDeviceUnit().length() > 0) {
				this.notifyDeviceUnitResult(0);
			} else {
				this.notifyClearRecordsResult(0);
			}

			break;
		default:
			this.handleDisconnect(DisconnectStatus.CANCEL);
			break;
		}
	}

	void notifyConnectState(DeviceConnectState deviceConnectState) {
		// Every state is stored, but only CONNECTED_SUCCESS, DISCONNECTED and CONNECTED_FAILED are
		// passed to the callback.
		super.setConnectState(deviceConnectState);
		if (DeviceConnectState.CONNECTED_SUCCESS == deviceConnectState || DeviceConnectState.DISCONNECTED == deviceConnectState
				|| DeviceConnectState.CONNECTED_FAILED == deviceConnectState) {
			System.err.println("callback device connect state >>" + deviceConnectState);
			if (this.getEventCallback() != null)
				this.getEventCallback().onDeviceConnectStateChanged(this.getDeviceId(), deviceConnectState, this);
		}
	}

	// 0 means success and any other value failure, such as the -1 used by reconnect and
	// handleDisconnect; deviceState becomes FREE afterwards so a new connect is accepted.
	private void notifyPairResult(LsDeviceInfo deviceInfo, int pairResult) {
		String log = "call back paired results >> failure";
		boolean result = false;
		if (0 == pairResult) {

			result = true;
			log = "call back paired results >> success";
		}

		this.printLogMessage(this.getGeneralLogInfo(macAddress, log, LogEventType.Pair_Results, null, result));
		if (this.getEventCallback() != null)
			this.getEventCallback().onDeviceCodeReceived(deviceInfo, pairResult);

		this.deviceState = DeviceState.FREE;
	}

	// Reports the clear-records outcome under CLEAR_USER_RECORDS and frees the connection for the
	// next request.
	private void notifyClearRecordsResult(int result) {
		String log = "call back clear user records results >> failure";
		boolean res = false;
		// Only a result of 0 is logged and reported as success.
		if (result == 0) {
			res = true;
			log = "call back clear user records results  >> success";
		}

		this.printLogMessage(this.getGeneralLogInfo(macAddress, log, LogEventType.Pair_Results, null, res));
		if (this.getEventCallback() != null)
			this.getEventCallback().onDeviceConfigInfoReceived(macAddress, DeviceConfigInfoType.CLEAR_USER_RECORDS, result);

		this.deviceState = DeviceState.FREE;
	}

	// Reports the unit-update outcome under UPDATE_DEVICE_UNIT, with 0 as success, and frees the
	// connection for the next request.
	private void notifyDeviceUnitResult(int result) {
		String log = "call back device unit update results >> failure";
		boolean res = false;
		if (result == 0) {
			res = true;
			log = "call back device unit update results  >> success";
		}

		this.printLogMessage(this.getGeneralLogInfo(macAddress, log, LogEventType.Pair_Results, null, res));
		if (this.getEventCallback() != null)
			this.getEventCallback().onDeviceConfigInfoReceived(macAddress, DeviceConfigInfoType.UPDATE_DEVICE_UNIT, result);

		this.deviceState = DeviceState.FREE;
	}

	@Override
	public DeviceUpgradeStatus getUpgradeStatus() {
		return null;
	}

	@Override
	public int getReconnectCount() {
		return reconnectCount;
	}

}
