/*
 * Runs one BLE session with an A6-protocol device on top of BaseConnection. It validates connect
 * requests, carries out each connection workflow step in handleWorkflowState, and writes framed
 * commands to the A6 write and ack characteristics. Non-ack writes are serialized through
 * commandQueue, so only the queue head is handed to the base class while later entries just wait.
 * Incoming data arrives as handler messages whose arg1 selects voltage, command packet or
 * device-pushed property handling, and results go out through the event, push and voltage
 * callbacks. Timeouts and link loss lead either to handleDisconnect, which resets counters and
 * push intervals, or to a reconnect that frees the session, waits five seconds and starts a new
 * syncing connect.
 */
package com.calrovia.ble.connection.session;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Message;

import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.OnDeviceReadListener;
import com.calrovia.ble.bean.BaseDeviceProperty;
import com.calrovia.ble.bean.DeviceFeature;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.VoltageState;
import com.calrovia.ble.bean.WeightInitForA6;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.state.BleStateManager;
import com.calrovia.ble.gatt.info.GattMessage;
import com.calrovia.ble.config2.CryptoUtil;
import com.calrovia.ble.config2.GattUuids;
import com.calrovia.ble.protocol.ProtocolFactory;
import com.calrovia.ble.connection.codec.PacketTypeParser;
import com.calrovia.ble.broadcast.ParseResultListener;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.core.packet.Packet;
import com.calrovia.ble.protocol.worker.BaseConnection;
import com.calrovia.ble.protocol.worker.ConnectStateListener;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.core.scan.ScanManager;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.push.UserInfoManager;
import com.calrovia.ble.push.setting.BasePushMessage;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.broadcast.DataParser;
import com.calrovia.ble.sleep.UserInfoParser;
import com.calrovia.ble.sleep.UuidFormatter;
import com.calrovia.ble.util.profile.ProfileParser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Session state is split between the fields declared here and fields inherited from BaseConnection
 * such as connectState, deviceState, currentStep and handler.
 */
@SuppressLint({ "DefaultLocale", "InlinedApi" })
public class A6DeviceSession extends BaseConnection {

	// Key passed to CryptoUtil.buildAuthResponse when the workflow reaches WRITE_AUTH_RESPONSE.
	String logonKey = "";
	// Frames outgoing commands through encodePacket and buildCommand; it is recreated for the
	// target MAC with packetListener on every connect or connectDevice call.
	com.calrovia.ble.broadcast.PacketHandler parser;

	/*
	 * - — - — - — - — - — - - — - — - — - — - — - — - — - - — - — - — - — - — -
	 * — - — - — - I 向app层 提供的接口 I — - — - — - — - — - — - — - — - — - — - — -
	 * — - — - — - — - — - — - — - — - — - — - — - — - — - — - I - —
	 */

	@Override
	public DeviceConnectState getConnectState() {
		return connectState;
	}

	@Override
	public void setEventCallback(BleEventCallback deviceListener) {
		this.eventCallback = deviceListener;
	}

	// Starts a connection by MAC only when the session is FREE and the address passes
	// BluetoothAdapter.checkBluetoothAddress with a non-null step queue; otherwise it logs a
	// warning and returns without any callback. Per-connection state (parser, pending packet,
	// enabled flag, protocol) is reset before handing off to BaseConnection with connectListener.
	@Override
	public void connect(String pBtMac, Queue pGattList, DeviceState pSyncState) {
		if (DeviceState.FREE != deviceState) {
			String logInfo = "failed to send connect device request,status error=" + deviceState;
			printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), logInfo, LogEventType.Warning_Message, null, false));
			return;
		}
		if (!BluetoothAdapter.checkBluetoothAddress(pBtMac) || pGattList == null) {
			String logInfo = "failed to send connect device request with address=" + pBtMac;
			printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), logInfo, LogEventType.Warning_Message, null, false));
			return;
		}
		this.parser = new com.calrovia.ble.broadcast.PacketHandler(pBtMac, packetListener);
		this.pendingPacket = null;
		this.characteristicsEnabled = false;
		this.protocol = ProtocolType.valueOf(deviceInfo.getProtocolType());

		// Push intervals for this MAC are reset at each new connection and cleared again in
		// handleDisconnect.
		UserInfoManager.getInstance().resetPushInterval(pBtMac);

		super.connect(pBtMac, pGattList, connectListener, pSyncState);
	}

	// Same guards and resets as connect, but it takes a BluetoothDevice and records isCallService
	// for later reconnects. The service type defaults to ALL; only the two WeChat pedometer
	// protocols switch to CALL_SERVICE when a call service is asked for. For example,
	// WECHAT_PEDOMETER with isCallService true gives CALL_SERVICE, while any other protocol stays
	// ALL.
	@Override
	public void connectDevice(BluetoothDevice device, Queue pGattList, boolean isCallService,
			DeviceState pSyncState) {
		if (DeviceState.FREE != deviceState) {
			String logInfo = "failed to send connect device request,status error=" + deviceState;
			printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), logInfo, LogEventType.Warning_Message, null, false));
			return;
		}
		if (device == null || device.getAddress() == null || pGattList == null) {
			String logInfo = "failed to send connect device request with BluetoothDevice=" + device;
			printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), logInfo, LogEventType.Warning_Message, null, false));
			return;
		}
		// 设置服务类型
		this.serviceType = GattServiceType.ALL;
		this.parser = new com.calrovia.ble.broadcast.PacketHandler(device.getAddress(), packetListener);
		this.callServiceRequested = isCallService;
		this.pendingPacket = null;
		this.characteristicsEnabled = false;
		this.protocol = ProtocolType.valueOf(deviceInfo.getProtocolType());

		if ((ProtocolType.WECHAT_CALL_PEDOMETER == protocol || ProtocolType.WECHAT_PEDOMETER == protocol)
				&& isCallService) {
			this.serviceType = GattServiceType.CALL_SERVICE;
		}

		super.connect(device.getAddress(), pGattList, connectListener, pSyncState);
	}

	// User-requested teardown: scanning for this MAC, timers and pending resends are stopped
	// before the GATT is disconnected and closed. handleDisconnect then runs with REQUEST, which
	// skips notifyDisconnect.
	@Override
	public void disconnect() {
		// clear cache
		ScanManager.getInstance().stopScan(macAddress);
		super.stopTimers();

		this.cancelResend();
		this.disconnectGatt();
		super.closeGatt();
		// update master state
		handleDisconnect(DisconnectStatus.REQUEST);
	}

	@Override
	public String getDeviceId() {
		return macAddress;
	}

	@Override
	public int getReconnectCount() {
		return reconnectCount;
	}

	// Always returns null; this session reports no upgrade status.
	@Override
	public DeviceUpgradeStatus getUpgradeStatus() {
		return null;
	}

	// Dispatches on msg.arg1: 3 carries raw voltage bytes, 1 a received Packet, and 4 a Packet the
	// device pushed on its own. Any other value, a null message or a null obj is ignored. obj must
	// match the type each branch casts it to.
	@Override
	protected void handleMessage(Message msg) {
		if (msg == null || msg.obj == null) {
			return;
		}

		if (3 == msg.arg1) { // 电池电量
			byte[] data = (byte[]) msg.obj;
			float volValue = DataParser.parseVoltage(data);
			// The flag is fixed at 0 here. The listener is cleared after one callback, so each
			// readDeviceVoltage call is answered at most once.
			int flag = 0;
			if (voltageListener != null) {
				String logInfo = "call back voltage value >> " + volValue + ", flag=" + VoltageState.toString(flag);
				EventReporter.getInstance().report(macAddress, LogEventType.Data_Parse, true, logInfo, null);
				voltageListener.onDeviceVoltageValue(data, flag, volValue);
				voltageListener = null;
			}
		} else if (1 == msg.arg1) { // 数据回调
			onPacketReceived((Packet) msg.obj);
		} else if (4 == msg.arg1) { // 设备主动push的数据包回调
			Packet dataPackage = (Packet) msg.obj;
			// The command hex is read as base 16, e.g. "4A" becomes 74, before it is mapped to a
			// PacketProfile. Non-hex text throws NumberFormatException.
			int contentType = Integer.parseInt(dataPackage.getCommandHex(), 16);
			PacketProfile packetType = ProfileParser.toPacketProfile(contentType);
			BaseDeviceProperty devicePro = DataParser.parseDeviceProperty(packetType,
					ByteFormatter.hexToBytes(dataPackage.getContentHex()), deviceInfo);
			getEventCallback().onDevicePropertyReceived(deviceInfo, devicePro, packetType);
		}
	}

	/*
	 * - — - — - — - — - — - - — - — - — - — - — - — - — - II push数据下推功能
	 * II— - — - — - — - — - — - — - — - — - — - — - — - — - — - - — - — - — -
	 */

	@Override
	public void onPushMessage(BasePushMessage pushMsg) {
		if (null == pushMsg || null == pushMsg.getPushType()) {
			return;
		}

		printLogMessage(getPrintLogInfo("on push command notify with obj >>" + pushMsg.toString(), 3));

		// Only a fully connected session writes. In any other state the push callback receives
		// status 7 for this push type, and nothing is sent.
		if (DeviceConnectState.CONNECTED_SUCCESS == connectState) {
			writePushCommand(pushMsg);
		} else {
			// callback to notify self state
			getPushCallback().onPacketProfileReceived(macAddress, pushMsg.getPushType(), 7);
		}
	}

	// Push types that ProtocolFactory rejects for the current protocolType and serviceType are
	// answered with status 8. ANCS messages go out unencoded with RESPONSE_CALL_MESSAGE. Every
	// other type is framed by parser.encodePacket and uses RESPONSE_QUERY_MESSAGE for config
	// queries and RESPONSE_PUSH_COMMAND otherwise.
	private synchronized void writePushCommand(BasePushMessage pushMsg) {
		byte[] content = null;
		CharacteristicWriteType responseType = CharacteristicWriteType.UNKNOWN;
		PacketProfile cmd = pushMsg.getPushType();
		if (ProtocolFactory.isPushSupported(protocolType, serviceType, cmd)) {
			if (PacketProfile.PUSH_ANCS_MESSAGE == cmd) {
				responseType = CharacteristicWriteType.RESPONSE_CALL_MESSAGE;
				// send directly
				writeCommand(pushMsg.getPushData(), true, cmd, responseType);
			} else {
				responseType = CharacteristicWriteType.RESPONSE_PUSH_COMMAND;
				if (PacketProfile.QUERY_DEVICE_CONFIG_INFO == cmd) {
					responseType = CharacteristicWriteType.RESPONSE_QUERY_MESSAGE;
				}
				// send to device
				content = parser.encodePacket(pushMsg.getPushData());
				writeCommand(content, false, cmd, responseType);
			}
		} else {
			printLogMessage(getPrintLogInfo("no permission to write push command to device with protocol =" + protocolType, 1));
			// callback to notify self state
			getPushCallback().onPacketProfileReceived(macAddress, cmd, 8);
		}
	}

	// Sends to the A6 write characteristic with write type 2 through writeOrQueue, then calls
	// sendNext.
	@SuppressLint("InlinedApi")
	private synchronized void writeCommand(byte[] cmd, boolean isAncsCmd, PacketProfile cmdCode,
			CharacteristicWriteType responseType) {

		GattMessage msg = null;
		UUID service = GattUuids.DEVICE_SERVICE_UUID_A6;
		UUID chars = GattUuids.DEVICE_A6_WRITE_DATA_UUID;

		writeOrQueue(cmd, service, chars, 2, cmdCode, responseType);
		// update state
		sendNext();
	}

	/*
	 * - — - — - — - — - — - - — - — - — - — - — - — - — - II 工作流程处理 II — -
	 * — - — - — - — - — - — - — - — - — - — - — - — - — - — - — - — - — - — - —
	 * -
	 */

	void handleWorkflowState(ConnectStep pWorkflow) {
		// Performs the action for one workflow step; null is ignored. Read steps with nothing to
		// read advance at once by recursing on nextStep(), while steps that issue a write or read
		// return without advancing here. Any step not listed ends the session with CANCEL.
		if (null == pWorkflow) {
			return;
		}
		switch (pWorkflow) {
		// RECEIVE_INIT needs no action of its own here.
		case RECEIVE_INIT:

			break;
		case WRITE_AUTH_RESPONSE: {
			// write logon key
			BleLogger.log(this, "Reply logon request..........",3);
			// The auth response carries logonKey, and parser.encodePacket frames it before it goes
			// to the write characteristic.
			byte[] cmd = CryptoUtil.buildAuthResponse(true, logonKey, 0);
			byte[] content = parser.encodePacket(cmd);
			writeToCharacteristic(content, GattUuids.DEVICE_SERVICE_UUID_A6, GattUuids.DEVICE_A6_WRITE_DATA_UUID);
			break;
		}
		case READ_DEVICE_INFO:
			// Device info is read only when linkUp is true and nothing is cached yet; in every
			// other case the step falls through to the next one.
			if (linkUp && !deviceInfoCached) {
				super.readCharacteristics(GattUuids.READ_DEVICE_INFO_CHARACTERISTIC);
			} else if (deviceInfoCached) {
				String logInfo = "R<<cache deviceInfo=" + deviceInfo;
				printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), logInfo, LogEventType.Warning_Message, null, false));
				handleWorkflowState(nextStep());
			} else
				handleWorkflowState(nextStep());
			break;
		case READ_FEATURE_INFO:
			// Marks device info as cached, so later passes through READ_DEVICE_INFO log the cached
			// info and move on instead of reading.
			deviceInfoCached = true;
			// Feature characteristic A641 is read only when no DeviceFeature is held yet and
			// linkUp is true.
			if (linkUp && null == this.deviceFeature) {
				List<String> characters = new ArrayList<String>();
				characters.add("A641");
				readCharacteristics(characters);
			} else if (null != deviceFeature) {
				String logInfo = "R<<cache feature=" + deviceFeature;
				printLogMessage(getGeneralLogInfo(macAddress, logInfo, LogEventType.Warning_Message, null, false));
				handleWorkflowState(nextStep());
			} else {
				// update flow to active
				handleWorkflowState(nextStep());
			}
			break;
		case SET_INDICATE_FOR_CHARACTERISTICS:
			// Enabling indications starts a fresh handshake. The auth flag, init config, enabled
			// flag and pending packet are cleared first, so values left from a previous connection
			// cannot satisfy RECEIVE_AUTH or WRITE_INIT_RESPONSE.
			pendingPacket = null;
			this.authenticated = false;
			// reset the init config
			this.initConfig = null;
			this.characteristicsEnabled = false;
			boolean indicationSucc = super.enableCharacteristics(null, gattServiceInfo.getEnableCharacteristics());
			printLogMessage(getGeneralLogInfo(macAddress, "enable characteristic >>" + indicationSucc, LogEventType.Warning_Message, null, true));
			break;
		case RECEIVE_AUTH:
			// The ack is written only after both authentication and characteristic enabling are
			// done; otherwise this step does nothing.
			if (!authenticated || !characteristicsEnabled) {
				break;
			}
			// write response to device
			writeAck(true);
			break;
		case WRITE_INIT_RESPONSE:
			// Without an init config this step only logs, and no init response is written.
			if (null == initConfig) {
				printLogMessage(getGeneralLogInfo(macAddress, "device init info ? null", LogEventType.Warning_Message, null, true));
			} else {

				WeightInitForA6 cfg = new WeightInitForA6();
				// Each init field is filled only if the config asks for it, and the MTU is fixed
				// at 20.
				if (initConfig.isMtu()) {
					cfg.setMtu(20);
				}
				if (initConfig.isSettingUtc()) {
					// UTC seconds are truncated to int; for example, 123456789012 ms becomes
					// 123456789.
					int utcStamp = (int) (System.currentTimeMillis() / 1000);
					cfg.setUtc(utcStamp);
				}
				if (initConfig.isSettingTimeZone()) {
					int zone = UuidFormatter.getTimeZone();
					String timeZoneText = UserInfoParser.toTimeZoneHex(zone);
					// The time zone text is parsed back as base 16, so text "0A" would give 10.
					int timeZone = Integer.parseInt(timeZoneText, 16);
					cfg.setTimeZone(timeZone);
				}
				if (initConfig.isSettingTimeStamp()) {

					cfg.setTimeStamp(UserInfoParser.getYear(), UserInfoParser.getMonth(), UserInfoParser.getDay(),
							UserInfoParser.getHour(), UserInfoParser.getMinute(), UserInfoParser.getSecond());
				}

				byte[] cmd = CryptoUtil.buildInitResponse(cfg);
				byte[] content = parser.encodePacket(cmd);
				writeToCharacteristic(content, GattUuids.DEVICE_SERVICE_UUID_A6, GattUuids.DEVICE_A6_WRITE_DATA_UUID);
			}
			break;
		// 开始测量数据
		case START_MEASURE_DATA: {
			BleLogger.log(this, "start measure data request..........", 3);
			byte[] content = CryptoUtil.buildStartMeasure(0, true);
			byte[] postCmd = parser.encodePacket(content);
			writeToCharacteristic(postCmd, GattUuids.DEVICE_SERVICE_UUID_A6, GattUuids.DEVICE_A6_WRITE_DATA_UUID);
			break;
		}
		// Final step. Nothing is written here, and readDeviceVoltage is accepted only while the
		// session is in this step.
		case WAITING_TO_RECEIVE_DATA:
			BleLogger.log(this, "waiting to receive the measure data ...",2);
			break;
		default:
			BleLogger.log(this, "Error,failed to handle next working flow..." + getSessionInfo(), 3);
			handleDisconnect(DisconnectStatus.CANCEL);
			break;
		}
	}

	/*
	 * - — - — - — - — - — - - — - — - — - — - — - — - — - IV 设备状态处理 IV — -
	 * — - — - — - — - — - — - — - — - — - — - — - - — - — - — - — - — - — - — -
	 */

	void notifyConnectState(DeviceConnectState connState) {
		// Stores the new state first, then reports only CONNECTED_SUCCESS, DISCONNECTED and
		// CONNECTED_FAILED to the event callback. A failure or disconnect also marks the caller
		// service UNAVAILABLE. If it happens while syncing during CONNECT_DEVICE or
		// SET_INDICATE_FOR_CHARACTERISTICS, the state change is not reported.
		setConnectState(connState);
		if (DeviceConnectState.CONNECTED_FAILED == connState || DeviceConnectState.DISCONNECTED == connState) {
			if (null != getEventCallback()) {
				getEventCallback().onCallerServiceStateChanged(macAddress, CallerServiceState.UNAVAILABLE);
			}
			if (deviceState == DeviceState.SYNCING
					&& (currentStep == ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS || currentStep == ConnectStep.CONNECT_DEVICE)) {
				// 需要走连接流程，不去上报连接状态
				return;
			}

		}

		// notify connect state
		if (DeviceConnectState.CONNECTED_SUCCESS == connState || DeviceConnectState.DISCONNECTED == connState
				|| DeviceConnectState.CONNECTED_FAILED == connState) {
			if (null != getEventCallback()) {
				getEventCallback().onDeviceConnectStateChanged(getDeviceId(), connState, this);
			}
		}
	}

	// Teardown shared by disconnect, reconnectDevice, read timeouts and failed workflow steps.
	// Timers and resends stop, reconnectCount goes back to 0, the caller service is marked
	// UNAVAILABLE and push intervals for the MAC are cleared. Only non-REQUEST statuses reach
	// notifyDisconnect.
	@SuppressLint("NewApi")
	void handleDisconnect(DisconnectStatus status) {
		super.stopTimers();

		cancelResend();

		// reset reconnect count
		reconnectCount = 0;

		if (null != getEventCallback()) {
			getEventCallback().onCallerServiceStateChanged(macAddress, CallerServiceState.UNAVAILABLE);
		}
		if (DisconnectStatus.REQUEST != status) {
			notifyDisconnect(status);
		}

		UserInfoManager.getInstance().clearPushInterval(macAddress);
	}

	/*
	 * - — - — - — - — - — - - — - — - — - — - — - — - — - V 数据读取/写入/解析
	 * V — - — - — - — - — - — - — - — - — - — - — - — - — - — - — - — - — - — -
	 */

	@Override
	protected synchronized void writeOrQueue(byte[] content, UUID service, UUID characteristic, int writeType,
			PacketProfile cmd, CharacteristicWriteType responseType) {
		// Keeps non-ack writes one at a time. A write is handed to BaseConnection only when
		// commandQueue is empty, yet every non-ack write is appended, so the head is the write
		// already passed down. For example, with one command queued, a second is only logged and
		// queued, and the size becomes 2. Writes to DEVICE_A6_WRITE_ACK_UUID bypass the queue, so
		// an ack is never held behind a pending command.
		DataPackage dataPackage = new DataPackage(content, service, characteristic, writeType, cmd, responseType);

		if (!characteristic.equals(GattUuids.DEVICE_A6_WRITE_ACK_UUID)) {
			if (commandQueue.size() == 0) {
				super.writeOrQueue(content, service, characteristic, writeType, cmd, responseType);
			} else {
				this.printLogMessage(this
						.getGeneralLogInfo(macAddress, "Current command queue has task.Added command to cache queue", LogEventType.Warning_Message, null, false));
			}
			commandQueue.add(dataPackage);
		} else {
			super.writeOrQueue(content, service, characteristic, writeType, cmd, responseType);
		}
	}

	// A single task instance is kept, so cancelResend can remove any pending post of it from
	// handler with removeCallbacks.
	Runnable resendTask = new ResendTask(this);

	// Does nothing when handler is null.
	final void cancelResend() {
		if (null != handler) {
			this.printLogMessage(this.getGeneralLogInfo(macAddress, "cancel resend", LogEventType.Warning_Message, null, true));
			handler.removeCallbacks(resendTask);
		}
	}

	// Handshake writes use write type 1 with an UNKNOWN command and response type, unlike push
	// writes in writeCommand, which use type 2. sendNext follows each write.
	@SuppressLint("InlinedApi")
	private void writeToCharacteristic(byte[] content, UUID service, UUID characteristic) {
		writeOrQueue(content, service, characteristic, 1, PacketProfile.UNKNOWN,
				CharacteristicWriteType.UNKNOWN);
		// update the task state
		sendNext();
	}

	// The ack frame comes from parser.buildCommand(success) and goes to the ack characteristic,
	// which writeOrQueue sends without queuing.
	void writeAck(boolean success) {
		BleLogger.log(this, "write ack",3);
		byte[] ack = parser.buildCommand(success);
		writeToCharacteristic(ack, GattUuids.DEVICE_SERVICE_UUID_A6, GattUuids.DEVICE_A6_WRITE_ACK_UUID);
	}

	// Null packets, and packets whose command hex maps to EXCEPTION, are logged and dropped.
	// Others pass their content hex and parsed profile to the event callback if one is set.
	private void onPacketReceived(Packet dataPackage) {

		if (null == dataPackage) {
			printLogMessage(getGeneralLogInfo(macAddress, "failed to call back data package,is null...", LogEventType.Warning_Message, null, true));
			return;
		}

		PacketProfile cmd = PacketTypeParser.parse(dataPackage.getCommandHex());
		if (cmd == PacketProfile.EXCEPTION) {
			printLogMessage(getGeneralLogInfo(macAddress, "failed to call back data package,has exception...", LogEventType.Warning_Message, null, true));
			return;
		}

		String content = dataPackage.getContentHex();
		if (null != getEventCallback()) {
			getEventCallback().onPacketReceived(deviceInfo, content, cmd);
		}
	}

	/*
	 * - — - — - — - — - — - - — - — - — - — - — - — - — - VI 缓存处理 VI — - —
	 * - — - — - — - — - — - — - — - — - — - — - — - — - — - — - — - — - — - —
	 * -
	 */

	void sendCachedCommand(DataPackage pDataPackage) {
		// Sends a queued DataPackage straight to BaseConnection, skipping this class's
		// writeOrQueue so the package is not appended to commandQueue a second time. A null
		// package does nothing.
		if (null != pDataPackage) {
			super.writeOrQueue(pDataPackage.getContent(), pDataPackage.getService(), pDataPackage.getCharacteristic(),
					pDataPackage.getWriteMode(), pDataPackage.getCmdCode(), pDataPackage.getResponseType());
			sendNext();
		}
	}

	// XOR of the hex id with the MAC address (colons removed), padded to 12 characters
	String computeXorKey(String bundleId, String mac) {
		// Colons are stripped and both values are read as hex longs. For example, mac
		// 00:00:00:00:00:0F and id FF give 0x0F ^ 0xFF = 0xF0, so complement is "f0" (toHexString
		// is lower case) before padding. Non-hex input, or an id above Long.MAX_VALUE, makes
		// parseLong throw NumberFormatException.
		long macLong = Long.parseLong(mac.replace(":", ""), 16);
		long bundleIdLong = Long.parseLong(bundleId, 16);
		String complement = Long.toHexString(macLong ^ bundleIdLong);
		String xorKey = ByteFormatter.fillZero(complement, 12);

		return xorKey;
	}

	/*************** volatage *******************/

	private OnDeviceReadListener voltageListener;

	// Asynchronous read of characteristic A640; the value arrives later through handleMessage with
	// arg1 3. Every failure calls the listener right away with (null, -1, -1f): not connected, not
	// in WAITING_TO_RECEIVE_DATA, or a refused read. A null listener is ignored.
	public void readDeviceVoltage(OnDeviceReadListener pVolListener) {
		if (pVolListener == null) {
			return;
		}
		String characterId = null;

		if (getConnectState() != DeviceConnectState.CONNECTED_SUCCESS) {
			String message = "failed to read device voltage,status error >> " + getConnectState();
			printLogMessage(getGeneralLogInfo(macAddress, message, LogEventType.Read_Character, null, false));
			pVolListener.onDeviceVoltageValue(null, -1, -1f);
			return;
		}
		if (currentStep != ConnectStep.WAITING_TO_RECEIVE_DATA) {
			String message = "failed to read device voltage,flow >> " + currentStep;
			printLogMessage(getGeneralLogInfo(macAddress, message, LogEventType.Read_Character, null, false));
			pVolListener.onDeviceVoltageValue(null, -1, -1f);
			return;
		}

		List<String> characters = new ArrayList<String>();
		characters.add("A640");
		// The listener is stored before the read starts so the reply can find it, and cleared
		// again if the read is refused so no later voltage message answers it.
		voltageListener = pVolListener;
		if (!readCharacteristics(characters)) {
			voltageListener = null;
			printLogMessage(getGeneralLogInfo(macAddress, "failed to read device voltage,unsupported...", LogEventType.Read_Character, null, false));
			pVolListener.onDeviceVoltageValue(null, -1, -1f);
			return;
		}

		// update flow to active
		sendNext();
	}

	/*
	 * - — - — - — - — - — - - — - — - — - — - — - — - — - VIII 回调处理 VIII —
	 * - — - — - — - — - — - — - — - — - — - — - — - — - — - — - — - — - — - —
	 * -
	 */

	private ConnectStateListener connectListener = new GattEventHandler(this);

	// Receives parse results for the parser created in connect and connectDevice. connectListener
	// likewise receives GATT events for super.connect.
	private ParseResultListener packetListener = new PacketHandler(this);

	/**
	 * 如果此时BLE底层不可用则停止重连
	 */
	@Override
	protected void handleConnectTimeout() {
		// Apart from logging, a connect timeout does nothing when the session is already connected
		// or Bluetooth is off. Otherwise the GATT is closed, timers are stopped and the session is
		// set FREE so a later connect or connectDevice passes its FREE check. The calling thread
		// then sleeps 5 s and posts reconnectTask if handlerThread exists and reconnectPending is
		// still false. If that sleep is interrupted, the post is delayed 5 s instead.
		String logInfo = "unhandle connection request,bluetooth status error..";
		try {
			if (DeviceConnectState.CONNECTED_SUCCESS == connectState) {
				logInfo = "no permission to cancel device connection,state=" + connectState;
				this.printLogMessage(this.getAdvancedLogInfo(macAddress, logInfo, LogEventType.Warning_Message, null, true));
			} else if (!BleStateManager.getInstance().isBluetoothEnabled()) {
				this.printLogMessage(this.getSupperLogInfo(macAddress, logInfo, LogEventType.Warning_Message, null, false));
			} else {
				closeGatt();
				stopTimers();
				deviceState = DeviceState.FREE;
				// reconnect current device
				try {
					reconnectPending = false;
					Thread.sleep(5 * 1000);
					if (null != handlerThread && !reconnectPending) {
						handler.post(reconnectTask);
					}
				} catch (InterruptedException e) {
					EventReporter.getInstance().report(macAddress, LogEventType.Warning_Message, false,
							"failed to reconnect device,has excception when thread sleep...", null);
					e.printStackTrace();
					if (null != handlerThread && !reconnectPending) {
						handler.postDelayed(reconnectTask, 5 * 1000);
					}
				}
			}

		}
		catch (Exception e) {
			printLogMessage(this.getAdvancedLogInfo(macAddress, "faield to handle connection time out,has exception...",
					LogEventType.Warning_Message, null, false));
			e.printStackTrace();
		}
	}

	// A read timeout ends the session with CANCEL only while Bluetooth is on; with Bluetooth off
	// it is just logged.
	@Override
	protected void onReadCharacterTimeout(GattMessage gattMessage) {
		String logInfo = "failed to read character,times out....";
		printLogMessage(this.getSupperLogInfo(macAddress, logInfo, LogEventType.Read_Character, null, false));

		if (!BleStateManager.getInstance().isBluetoothEnabled()) {
			logInfo = "unhandle read character request,bluetooth status error..";
			this.printLogMessage(this.getSupperLogInfo(macAddress, logInfo, LogEventType.Warning_Message, null, false));
		} else {
			handleDisconnect(DisconnectStatus.CANCEL);
		}
	}

	// No action is taken on an indication timeout, and none on a write timeout below.
	@Override
	protected void onIndicateTimeout(GattMessage gattMessage) {

	}

	@Override
	protected void onWriteTimeout(GattMessage gattMessage) {

	}

	// With Bluetooth off it never connects; it only logs, and when
	// LsBleManager.currentBluetoothState is 255 it first calls reconnectDevice. Otherwise it
	// closes the GATT and starts a SYNCING connect with a new data-sync queue. It connects by
	// BluetoothDevice when one is returned, reusing callServiceRequested, and by MAC otherwise.
	// Both paths return early unless the session is FREE, and exceptions are reported and
	// swallowed.
	@Override
	protected void reconnect() {
		String logInfo = null;
		try {
			if (!BleStateManager.getInstance().isBluetoothEnabled()) {
				if (LsBleManager.currentBluetoothState == 255) {
					logInfo = "bluetooth state reset=" + LsBleManager.currentBluetoothState + "; init reconnect[" + macAddress + "]";
					this.printLogMessage(this.getGeneralLogInfo(macAddress, logInfo, LogEventType.Reconnect_Message, null, true));
					reconnectDevice();
				}
				logInfo = "failed to reconnect device,bluetooth unavailiable=" + LsBleManager.currentBluetoothState;
				this.printLogMessage(this.getSupperLogInfo(macAddress, logInfo, LogEventType.Reconnect_Message, null, false));
				return;
			}

			closeGatt();
			// Counts attempts since the last handleDisconnect, which resets it to 0; for example,
			// two attempts leave it at 2 and the next makes it 3.
			reconnectCount = reconnectCount + 1;

			String logMessage = "reconnect syncing device[" + macAddress + "]; count" + reconnectCount;
			BleLogger.log(this, logMessage, 1);
			EventReporter.getInstance().report(macAddress, LogEventType.Reconnect_Message, true, logMessage, null);

			Queue gattList = QueueFactory.createDataSyncQueue(deviceInfo);
			BluetoothDevice device = BleStateManager.getInstance().getRemoteDevice(macAddress);
			if (null != device) {
				// connectByDevice refuses unless the syncState field is FREE; the new session
				// syncs.
				connectDevice(device, gattList, callServiceRequested, DeviceState.SYNCING);
			} else {
				String mac = macAddress;
				connect(mac, gattList, DeviceState.SYNCING);
			}
		}
		catch (Exception e) {

			e.printStackTrace();
			EventReporter.getInstance().report(macAddress, LogEventType.Warning_Message, false, "failed to reconnect device,has exception...", null);
		}
	}

	// A requested disconnect takes priority over reconnecting: it tears down with REQUEST and
	// disconnects the GATT. Otherwise, and only when handlerThread exists, it stops timers and
	// resends, reports the abnormal disconnect and frees the session. It then schedules
	// reconnectTask after 5 s with the same sleep-then-post pattern as handleConnectTimeout.
	protected void reconnectDevice() {
		if (isDisconnectRequested()) {
			handleDisconnect(DisconnectStatus.REQUEST);
			disconnectGatt();
		} else {
			// reconnect,reconnect current device
			if (null != handlerThread) {
				stopTimers();
				cancelResend();

				EventReporter.getInstance().report(macAddress, LogEventType.Abnormal_Disconnect, true, getSessionInfo(), null);
				deviceState = DeviceState.FREE;

				try {
					reconnectPending = false;
					Thread.sleep(5 * 1000);
					if (null != handlerThread && !reconnectPending) {
						handler.post(reconnectTask);
					}
				} catch (InterruptedException e) {
					EventReporter.getInstance().report(macAddress, LogEventType.Warning_Message, false,
							"failed to reconnect device,has excception when thread sleep...", null);
					e.printStackTrace();
					if (null != handlerThread && !reconnectPending) {
						handler.postDelayed(reconnectTask, 5 * 1000);
					}
				}
			}
		}
	}

	// Remembered from connectDevice so reconnect can ask for the call service again.
	private boolean callServiceRequested;
	// Cleared before the 5 s wait and checked after it; reconnectTask is posted only if it is
	// still false.
	private boolean reconnectPending;

	private ProtocolType protocol;

	GattServiceType serviceType;

	// While null, READ_FEATURE_INFO reads the feature characteristic; once set, that read is
	// skipped.
	DeviceFeature deviceFeature;

	// Set at READ_FEATURE_INFO; once true, READ_DEVICE_INFO logs the cached info and moves on.
	private boolean deviceInfoCached = false;

	// Cleared at SET_INDICATE_FOR_CHARACTERISTICS; it must be non-null by WRITE_INIT_RESPONSE for
	// an init response to be sent.
	WeightInitForA6 initConfig = null;

	// Passed with serviceType to ProtocolFactory.isPushSupported before any push write.
	ProtocolType protocolType;

	// Cleared at SET_INDICATE_FOR_CHARACTERISTICS; RECEIVE_AUTH writes its ack only when this is
	// true.
	boolean authenticated;

	Packet pendingPacket;

	String sequenceNumber;

	// Holds non-ack writes in order; the head is the write already handed to BaseConnection.
	Queue<DataPackage> commandQueue = new LinkedList<DataPackage>();

	// 设备实例构造器
	public A6DeviceSession(String pBtMac, LsDeviceInfo pDeviceInfo, Context context) {
		// super.initialize binds the MAC, device info and context before the session fields are
		// reset, and the step queue and current item start null.
		super(pBtMac);
		super.initialize(pBtMac, pDeviceInfo, context);

		this.reconnectCount = 0;
		this.callServiceRequested = false;
		this.stepQueue = null;
		this.currentItem = null;
	}
}
