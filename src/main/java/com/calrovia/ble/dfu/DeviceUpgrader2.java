/*
 * Drives a firmware upgrade of one BLE device over the DFU service. connect or connectDevice
 * checks the file, starts parsing it through FirmwareFileLoader and opens two links: a
 * BleConnection whose WechatCallback feeds login packets to handleLoginPacket, and the base
 * connection whose UpgradeConnectCallback drives the step machine. Each DFU reply goes to
 * handleDfuResponse, which advances currentStep with nextStep and calls handleWorkingFlow to write
 * the next command or frame. The parse result and the step machine meet at
 * WRITE_IMAGE_SIZE_COMMAND, and whichever arrives second continues the flow. upgradeStatus decides
 * how reconnect behaves, and once it is UPGRADE_FAILURE it stays fixed.
 */
package com.calrovia.ble.dfu;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Message;

import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.state.BleStateManager;
import com.calrovia.ble.gatt.info.GattMessage;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.business.upgrade.file.FirmwareFileCallback;
import com.calrovia.ble.business.upgrade.file.FirmwareFileLoader;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.push.setting.BasePushMessage;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.protocol.worker.BaseConnection;
import com.calrovia.ble.protocol.worker.ConnectStateListener;
import com.calrovia.ble.packet.PacketBuilder;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.protocol.callback.ConnectionListener;
import com.calrovia.ble.protocol.connection.BleConnection;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.ProgressCalculator;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * 升级设备
 */
@SuppressLint("InlinedApi")
public class DeviceUpgrader2 extends BaseConnection {

	//升级状态
	private DeviceUpgradeStatus upgradeStatus;
	//设备型号
	private String deviceModel;
	//更新类型
	private int imageType;
	//协议类型
	ProtocolType protocolType;
	//固件长度
	int imageSize;
	//总帧数
	int frameTotal;
	//数据发送完成
	boolean dataComplete;
	//是否收到login包
	boolean loginPacketReceived;
	//设置特征值监听
	boolean indicationEnabled;
	//固件发送完毕
	boolean imageSizeSent = false;
	//是否等待发送
	boolean sendPending;
	//解析成功的固件列表
	List firmwareFrames;
	//升级文件
	private File firmwareFile;
	//升级文件解析类
	private FirmwareFileLoader fileParser;
	//连接管理类
	BleConnection connection;
	//是否发送了计数
	boolean frameAckPending;
	//已经发送的帧数
	int framesSent;
	//连接集合
	private Queue connectQueue;
	//the address connected
	String connectAddress;
	/**
	 * Highest progress percentage already forwarded; updateProgress only reports values above it,
	 * so reported progress never goes backwards within one instance.
	 */
	private int upgradeProgress;
	
	/**
	 * Field initializers, including parseListener, run before this body, so the FileParseCallback
	 * handed to FirmwareFileLoader is already built. connectParams is not kept here; connect
	 * copies it later.
	 */
	public DeviceUpgrader2(Context context, String mac, Queue connectParams, File file) {
		super(mac);
		super.initialize(mac, null, context);
		upgradeStatus = DeviceUpgradeStatus.UNKNOWN;
		reconnectCount = 0;
		gatt = null;
		firmwareFile = file;
		fileParser = new FirmwareFileLoader(parseListener);
	}

	@Override
	public String getDeviceId() {
		return macAddress;
	}

	/**
	 * Must be called before the flow reaches WRITE_START_DFU_COMMAND and WRITE_IMAGE_SIZE_COMMAND:
	 * imageType becomes the second byte of the start command, and deviceModel is padded into the
	 * image-size packet.
	 */
	public void setImageInfo(int imageType, String deviceModel) {
		this.imageType = imageType;
		this.deviceModel = deviceModel;
	}


	@Override
	public void connect(String mac, Queue connectParams, DeviceState state) {
		// Only a FREE instance may start; a call made while any other state is active is logged
		// and ignored.
		if (DeviceState.FREE != deviceState) {
			String msg = "no permission to connect again,status error >>" + state + "; currentStatus:" + deviceState;
			printLogMessage(getSupperLogInfo(macAddress, msg, LogEventType.Upgrade_Message, null, true));
			return;
		}

		// A missing file or a path that is not a regular file fails at once with status code 2,
		// before any connection or parse is started.
		if (null == firmwareFile || !firmwareFile.exists() || !firmwareFile.isFile()) {
			String errorMsg = "failed to upgrade device,file error...";
			printLogMessage(getSupperLogInfo(macAddress, errorMsg, LogEventType.Upgrade_Message, null, true));
			updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, 2);
			disconnectWithStatus(DisconnectStatus.CANCEL);
			return;
		}
		// Kept as a copy because reconnect restarts from connectQueue, not from the caller's
		// queue.
		this.connectQueue = new LinkedList(connectParams); //缓存
		// Cleared so the step machine cannot use frames from an earlier run while the new parse is
		// pending; FileParseCallback fills it again.
		firmwareFrames = null;
		//解析固件文件
		fileParser.loadFile(firmwareFile, macAddress);

		deviceState = state;

		// This status decides how reconnect reconnects. ENTER_UPGRADE_MODE means the device
		// must first be switched into upgrade mode. Any other state means the device is already in
		// upgrade mode.
		upgradeStatus = DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE;
		// Example: a caller passing ENTER_UPGRADE_MODE gets CONNECT_DEVICE, and reconnect then
		// connects with ENTER_UPGRADE_MODE; any other state gives CONNECT_UPGRADE_MODE_DEVICE, and
		// reconnect then connects with UPGRADING.
		if (DeviceState.ENTER_UPGRADE_MODE == state) {
			upgradeStatus = DeviceUpgradeStatus.CONNECT_DEVICE;
		}
		updateStatus(upgradeStatus, 0);

		connectAddress = mac;
		// Created before the base connection starts, so login packets arriving through
		// WechatCallback have a target; connectionListener handles those, and dataListener handles
		// the DFU traffic.
		connection = new BleConnection(macAddress, connectionListener);//连接 用来接收登录包 发送相关命令
		super.connect(mac, connectParams, dataListener, state);//处理后续的数据
	}
	
	@Override
	public void connectDevice(BluetoothDevice device, Queue connectParams, boolean isUpgradeMode, DeviceState state)
	{
		// Same checks and set-up as connect, but the address comes from device, and the parse
		// starts before the queue is copied.
		if (DeviceState.FREE != deviceState) {
			String msg = "no permission to connect device again,status error >>" + state + "; currentStatus:" + deviceState;
			printLogMessage(getSupperLogInfo(macAddress, msg, LogEventType.Upgrade_Message, null, true));
			return;
		}
		
		if (null == firmwareFile || !firmwareFile.exists() || !firmwareFile.isFile()) {
			String errorMsg = "failed to upgrade device,file error...";
			printLogMessage(getSupperLogInfo(macAddress, errorMsg, LogEventType.Upgrade_Message, null, true));
			updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, 2);
			disconnectWithStatus(DisconnectStatus.CANCEL);
			return;
		}
		firmwareFrames = null;
		//解析固件文件
		fileParser.loadFile(firmwareFile, macAddress);
		this.connectQueue = new LinkedList(connectParams); //缓存
		deviceState = state;
		upgradeStatus = DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE;
		if (DeviceState.ENTER_UPGRADE_MODE == state ) { //  从其他进入更新状态，连接设备
			upgradeStatus = DeviceUpgradeStatus.CONNECT_DEVICE;
		}
		updateStatus(upgradeStatus, 0);
		
		connectAddress = device.getAddress();
		connection = new BleConnection(macAddress, connectionListener);
		
		super.connect(connectAddress, connectParams, dataListener, state);
		
	}
	

	@Override
	public void disconnect() {
		// Any disconnect before UPGRADE_SUCCESS is reported as a failure: code 23 when Bluetooth
		// is off or turning off, 26 otherwise. updateStatus drops it if a failure was already
		// recorded.
		if (DeviceUpgradeStatus.UPGRADE_SUCCESS != upgradeStatus) {
			String errorMsg = "";
			int currentBluetoothState = LsBleManager.getInstance().currentBluetoothState;
			if (BluetoothAdapter.STATE_OFF == currentBluetoothState
					|| BluetoothAdapter.STATE_TURNING_OFF == currentBluetoothState) {
				errorMsg = "cancel device upgrade process by bluetooth off...";
				updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, 23);
			} else {
				errorMsg = "cancel device upgrade process by user...";
				updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, 26);
			}
			printLogMessage(getGeneralLogInfo(macAddress, errorMsg, LogEventType.Upgrade_Message, null, true));
		}

		//释放相关资源
		releaseResources();
		super.stopTimers();
		// REQUEST makes disconnectWithStatus skip notifyDisconnect, since the caller asked for
		// this disconnect.
		disconnectWithStatus(DisconnectStatus.REQUEST);
	}

	/**
	 * 释放资源
	 */
	@Override
	@SuppressLint("NewApi")
	public void releaseResources() {
		// The parser is cancelled and the reference is dropped, so this instance no longer holds a
		// loader.
		super.releaseResources();
		if (null != fileParser) {
			fileParser.cancel();
			fileParser = null;
		}
	}


	@Override
	public int getReconnectCount() {
		return reconnectCount;
	}

	@Override
	protected void onWriteTimeout(GattMessage messageObject) {

	}

	@Override
	protected void onReadCharacterTimeout(GattMessage messageObject) {

	}

	@Override
	protected void onIndicateTimeout(GattMessage messageObject) {
	}

	@Override
	public void onPushMessage(BasePushMessage message) {

	}


	@Override
	protected void reconnect() {
		// Bluetooth being off ends the upgrade with failure code 23 instead of retrying.
		if (!BleStateManager.getInstance().isBluetoothEnabled()) {
			// 蓝牙关闭，结束更新过程
			String errorMsg = "no permission to reconnect upgrade device,ble status error...";
			printLogMessage(getGeneralLogInfo(macAddress, errorMsg, LogEventType.Upgrade_Message, null, true));
			updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, 23);
			disconnectWithStatus(DisconnectStatus.CANCEL);
			return;
		}
		//确保断开连接，释放相关资源
		if (DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE == upgradeStatus) {
			//重连处理
			resetConnection();
			reconnectCount++;
			String infoMsg = "reconnect upgrade device[" + connectAddress + "] ;count=" + reconnectCount;
			printLogMessage(getGeneralLogInfo(macAddress, infoMsg, LogEventType.Reconnect_Message, null, true));
			// deviceState goes back to FREE, the state a fresh connect requires, before
			// super.connect is asked for UPGRADING, because this status means the device is
			// already in upgrade mode.
			deviceState = DeviceState.FREE;//设置成重新连接状态
			super.connect(macAddress, connectQueue, dataListener, DeviceState.UPGRADING);
		} else if (DeviceUpgradeStatus.CONNECT_DEVICE == upgradeStatus) {
			//重连处理
			resetConnection();
			reconnectCount++;
			String infoMsg = "reconnect upgrade device[" + connectAddress + "] ;count=" + reconnectCount;
			printLogMessage(getGeneralLogInfo(macAddress, infoMsg, LogEventType.Reconnect_Message, null, true));
			deviceState = DeviceState.FREE;//设置成重新连接状态
			// CONNECT_DEVICE reconnects with ENTER_UPGRADE_MODE, so the device is switched into
			// upgrade mode again.
			super.connect(macAddress, connectQueue, dataListener, DeviceState.ENTER_UPGRADE_MODE);
		} else {
			//更新结束
			String errorMsg = "failed to reconnect upgrade device,status error=" + upgradeStatus;
			printLogMessage(getGeneralLogInfo(macAddress, errorMsg, LogEventType.Upgrade_Message,null, true));
			// Any other status, such as UPGRADING, cannot be resumed by reconnecting and fails
			// with code 24.
			updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, 24);
			disconnectWithStatus(DisconnectStatus.CANCEL);
		}
	}

	@Override
	protected void handleConnectTimeout() {
		// Timers are stopped first so no further timeout fires while this one is handled; with
		// Bluetooth on, the GATT is closed and the loss is treated as an abnormal disconnect,
		// which may schedule a reconnect.
		stopTimers();
		if (BleStateManager.getInstance().isBluetoothEnabled()) {
			closeGatt();
			// 处理异常断开连接
			handleAbnormalDisconnect();
		} else {
			//蓝牙关闭
			String errorMsg = "connect timeout,failed to upgrade device,ble status error...";
			printLogMessage(getGeneralLogInfo(macAddress, errorMsg, LogEventType.Upgrade_Message, null, true));
			updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, 23);
			disconnectWithStatus(DisconnectStatus.CANCEL);
		}
	}

	/**
	 * Frames per batch; at every sixth frame reply, handleDfuResponse continues only when
	 * frameAckPending is set.
	 */
	private static final int DEFAULT_BATCH_SIZE = 6;

	/**
	 * Receives login packets from the BleConnection created in connect or connectDevice.
	 */
	private ConnectionListener connectionListener = new WechatCallback(this);

	/**
	 * Passed to super.connect on every connect and reconnect; handles the base connection's
	 * events.
	 */
	private ConnectStateListener dataListener = new UpgradeConnectCallback(this);

	/**
	 * 升级数据包解析事件接口
	 */
	private FirmwareFileCallback parseListener = new FileParseCallback(this);


	/**
	 * 更新回调状态，升级失败后不再更新
	 *
	 * @param status 升级状态
	 * @param state 状态码
	 */

	void updateStatus(DeviceUpgradeStatus status, int state) {
		// Failure is final: once UPGRADE_FAILURE is stored, later statuses, success included, are
		// neither stored nor reported. Example: a disconnect after a parse failure keeps code 2
		// instead of reporting 26.
		if (DeviceUpgradeStatus.UPGRADE_FAILURE == upgradeStatus)
		{
			return;
		}
		upgradeStatus = status;
		if (null != getUpgradeCallback()) {
			getUpgradeCallback().onUpgradeStatusChanged(this, macAddress, status, state);
		}
	}

	/**
	 * 断开连接
	 * 
	 * @param disconnectStatus
	 */
	@SuppressLint("NewApi")
	void disconnectWithStatus(DisconnectStatus disconnectStatus) {
		// Resets reconnectCount so a later run starts with the full reconnect allowance; any
		// status other than REQUEST is passed to notifyDisconnect.
		super.disconnectGatt();
		super.stopTimers();
		//重连次数置0
		reconnectCount = 0;
		if (DisconnectStatus.REQUEST != disconnectStatus) {
			notifyDisconnect(disconnectStatus);
		}
	}

	/**
	 * 检测设备升级是否能够重连
	 * 
	 * @return
	 */
	private boolean canReconnect() {
		// ble 状态判断
		if (!BleStateManager.getInstance().isBluetoothEnabled()) {
			return false;
		}
		//设备升级状态判断
		if (DeviceUpgradeStatus.CONNECT_DEVICE != upgradeStatus && DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE != upgradeStatus) {
			return false;
		}

		// 检测重连的次数
		if (reconnectCount > 4) {
			return false;
		}
		return true;
	}

	/**
	 * dfu服务 包括寄存器值设置
	 * @param obj  收到数据包
	 * @param uuid 回复数据uuid
	 */
	void handleDfuResponse(byte[] obj, UUID uuid) {
		// Each reply completes the step currently pending; the branch for that step decides
		// whether to move on, wait or resend.
		if (currentStep == ConnectStep.WRITE_START_DFU_COMMAND) {
			//更新连接步骤
			currentStep = nextStep();
			if (currentStep == ConnectStep.WRITE_IMAGE_SIZE_COMMAND) {
				// If the parse has not finished, the flow stops here at WRITE_IMAGE_SIZE_COMMAND,
				// and FileParseCallback resumes it when the frames arrive.
				if (null != firmwareFrames && firmwareFrames.size() > 0 && imageSize > 0) {
					handleWorkingFlow(currentStep);
				} else {
					BleLogger.log(this,"Waiting for hex file processor.....,", 3);
				}
			} else {
				// Any step other than WRITE_IMAGE_SIZE_COMMAND after the start command cancels the
				// upgrade.
				disconnectWithStatus(DisconnectStatus.CANCEL);
			}
		} else if (currentStep == ConnectStep.WRITE_IMAGE_SIZE_COMMAND) {
			currentStep = nextStep();
			// Moves on only when imageSizeSent is set; handleWorkingFlow clears it at
			// SET_INDICATE_FOR_CHARACTERISTICS.
			if (this.imageSizeSent) {
				handleWorkingFlow(currentStep);
			}
		} else if (currentStep == ConnectStep.WRITE_INIT_DFU_COMMAND) {
			dataComplete = false;
			handleWorkingFlow(nextStep());
		} else if (currentStep == ConnectStep.WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND) {
			updateStatus(DeviceUpgradeStatus.UPGRADING, 0);
			handleWorkingFlow(nextStep());
		} else if (currentStep == ConnectStep.WRITE_FILE_DATA_TO_DEVICE) {
			if (firmwareFrames.size() > 0) {
				// firmwareFrames shrinks by one per frame written. Example: after replies 1 to 5
				// the next frame goes out at once; at 6, 12, 18 and so on it goes out only if
				// frameAckPending is set, otherwise the flow waits.
				framesSent++;
				//延迟确认模式
				if (framesSent > 0 && framesSent % DEFAULT_BATCH_SIZE == 0) {
					if (this.frameAckPending) {//延迟确认
						handleWorkingFlow(currentStep);
					}
				} else {
					handleWorkingFlow(currentStep);
				}
			} else {
				// With every frame written, timing stops and the step advances, but the next step
				// runs only if dataComplete is set; the reply to WRITE_INIT_DFU_COMMAND clears it.
				BleLogger.stopTiming();
				currentStep = nextStep();
				if (this.dataComplete) {
					handleWorkingFlow(currentStep);
				}
			}
		} else if (currentStep == ConnectStep.WRITE_ACTIVATE_AND_RESET_COMMAND) {
			// check the response value to detect the dfu is succed.
			if (obj == null || 5 == obj[0]) {
				// A null reply, or one whose first byte is 5, marks success. The status is set
				// directly rather than through updateStatus, so handleAbnormalDisconnect reports
				// it once the link drops. Any other reply resends the command.
				currentStep = nextStep();
				upgradeStatus = DeviceUpgradeStatus.UPGRADE_SUCCESS;
			} else {
				String errorTip = "resend activate and reset command...";
				printLogMessage(getSupperLogInfo(connectAddress, errorTip, LogEventType.Program_Exception, null, true));
				handleWorkingFlow(currentStep);
			}
		}
	}

	/**
	 * 写多帧数据
	 * @param data
	 * @param writeType
	 */
	private void sendPacketList(List data, CharacteristicWriteType writeType) {
		// A null or empty list writes nothing. Each element's toString, with brackets removed, is
		// read as hex and queued for the WeChat write characteristic with write model 2; nothing
		// here calls sendNext.
		if (data != null && data.size() > 0) {
			UUID serialUuid = BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT;
			UUID charUuid = BleGattUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID;
			int writeModel = 2;
			for (int i = 0; i < data.size(); i++) {
				writeOrQueue(ByteFormatter.hexToBytes(data.get(i).toString().replace("[","")
						.replace("]","")), serialUuid, charUuid, writeModel, PacketProfile.PACKET_RESPONSE_COMMAND, writeType);
			}
		}
	}

	/**
	 * 处理登录包 WECHAT才有的
	 * @param obj
	 */
	void handleLoginPacket(String obj) {
		// Spaces are removed first so the offsets count hex characters: characters 8 to 11 give
		// the command and 12 to 15 its data. Example: "2711" at 8 to 11 parses to 10001, the only
		// command accepted.
		String _obj=obj.replace(" ","");
		int cmd= Integer.valueOf(_obj.substring(8, 12),16);
		String data=_obj.substring(12, 16);
		List rs=new ArrayList();
		if ( 10001== cmd) {
			// 处理返回数据 获取
			rs = PacketBuilder.buildUpdateModePackets(data);
			//判断数据是否可以使用
			if (rs == null || rs.size() == 0) {
				// Without packets from PacketBuilder the device cannot be switched to upgrade
				// mode, so the upgrade is cancelled.
				disconnectWithStatus(DisconnectStatus.CANCEL);
				return;
			}

			sendPacketList(rs, CharacteristicWriteType.UNKNOWN);
			loginPacketReceived = true;
			// 直接写指令
			if (indicationEnabled && currentStep == ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS) {

				// The upgrade-mode step runs only when indications are already enabled and the
				// flow is still waiting at SET_INDICATE_FOR_CHARACTERISTICS; otherwise the packet
				// is treated as a repeat and only logged.
				currentStep = nextStep();
				//开启更新模式
				if (currentStep == ConnectStep.WRITE_UPGRADE_MODE_TO_DEVICE) {
					handleWorkingFlow(currentStep);
				} else {
					String errorTip = "failed to write upgrade command,program exception...." + getSessionInfo();
					printLogMessage(getGeneralLogInfo(macAddress, errorTip, LogEventType.Upgrade_Message, null,false));
					disconnectWithStatus(DisconnectStatus.CANCEL);
				}
			} else {
				String errorTip = "repeat receive the login packet.....";
				printLogMessage(getGeneralLogInfo(macAddress, errorTip, LogEventType.Upgrade_Message, null, false));
			}
		} else {
			String errorTip = "not login packet,close characteristic.....";
			printLogMessage(getGeneralLogInfo(macAddress, errorTip, LogEventType.Upgrade_Message, null, true));
			List datas = new ArrayList<>();
			// Any other command disables the FEC8 characteristic instead of continuing.
			datas.add("FEC8");
			disableCharacteristics(datas, gattServiceInfo.getEnableCharacteristics());
		}
	}


	/**
	 * 向特征UUID 写数据
	 * @param data
	 * @param characterUUID
	 * @param writeType
	 */
	@SuppressLint("InlinedApi")
	private synchronized void writeBytesToUuid(byte[] data, UUID characterUUID, int writeType) {
		UUID serviceUUID = null;
		UUID characteristicUUID = null;
		int writeModel = 2;
		// writeType 1, used for firmware frames, selects write model 1; every other value selects
		// 2.
		if (1 == writeType) {
			writeModel = 1;
		}

		// The target comes from protocolType. A5 and both WeChat pedometer types use the WeChat
		// service and its write characteristic, ignoring characterUUID; UPGRADE uses the DFU
		// service with characterUUID.
		if (protocolType == ProtocolType.A5 || protocolType == ProtocolType.WECHAT_PEDOMETER || protocolType ==ProtocolType.WECHAT_CALL_PEDOMETER) {
			serviceUUID = BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT;
			characteristicUUID = BleGattUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID;
		} else if (protocolType == ProtocolType.UPGRADE) {
			serviceUUID = BleGattUuids.DEVICE_DFU_SERVICE_UUID;
			characteristicUUID = characterUUID;
		}

		writeOrQueue(data, serviceUUID, characteristicUUID, writeModel, PacketProfile.UNKNOWN, CharacteristicWriteType.UNKNOWN);
		// sendNext is called right after queuing, so the write is started from here.
		sendNext();

	}

	/**
	 * 升级流程
	 * @param step 连接步骤
	 */
	void handleWorkingFlow(ConnectStep step) {
		//连接步骤出错，更新失败
		if (null == step) {
			// A null step fails the upgrade with code -1.
			String errorTip = "failed to handle working flow,program exception....";
			printLogMessage(getGeneralLogInfo(macAddress, errorTip, LogEventType.Upgrade_Message, null, false));
			updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, -1);
			disconnectWithStatus(DisconnectStatus.CANCEL);
			return;
		}

		switch (step) {
			case SET_INDICATE_FOR_CHARACTERISTICS: {
				// Handshake flags are cleared so this step starts a fresh login and image-size
				// exchange.
				loginPacketReceived = false;
				this.indicationEnabled = false;
				this.imageSizeSent = false;

				// With the device already in upgrade mode over the UPGRADE protocol,
				// enableCharacteristics gets null as the filter; otherwise the filter holds only
				// 1531.
				if (DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE == upgradeStatus && ProtocolType.UPGRADE == protocolType) {
					//直接进入更新模式
					enableCharacteristics(null, gattServiceInfo.getEnableCharacteristics());
				} else { //连接设备，打开1531特征值
					List datas = new ArrayList<>();
					datas.add("1531");
					enableCharacteristics(datas, gattServiceInfo.getEnableCharacteristics());
				}
				break;
			}
			case WRITE_UPGRADE_MODE_TO_DEVICE:
				updateStatus(DeviceUpgradeStatus.ENTER_UPGRADE_MODE, 0);
				//重置登录包接收标记
				this.loginPacketReceived = false;
				// Writes nothing itself; sendNext sends what writeOrQueue holds, such as the
				// packets queued from handleLoginPacket.
				sendNext();
				break;

			case WRITE_ACTIVATE_AND_RESET_COMMAND: {
				// 发送激活和复位指令
				byte[] bs = new byte[1];
				bs[0] =0x05;
				writeBytesToUuid(bs, BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID, 2);
				break;
			}

			case WRITE_INIT_DFU_COMMAND: {
				// 准备开始发送数据
				BleLogger.log(this,"write init data to device.....",3);
				byte[] bs = new byte[3];
				bs[0] = 0x08;
				final ByteBuffer bb = ByteBuffer.allocate(4);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				// Trace: 6 in little-endian is 06 00 00 00, and the first two bytes are copied
				// after the 0x08 opcode, giving 08 06 00.
				bb.asIntBuffer().put(6);
				System.arraycopy(bb.array(), 0, bs, 1, 2);
				writeBytesToUuid(bs, BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID, 2);
				break;
			}
			case WRITE_IMAGE_SIZE_COMMAND: {
				BleLogger.log(this,"upgrade Process >> write image size and check model to device.....",3);
				String modelNumber = deviceModel;
				// Models shorter than 8 characters are padded with spaces to 8, and longer ones
				// are sent whole. Example: imageSize 20000 with model "AB" gives 20 4E 00 00
				// followed by "AB" and six spaces, 12 bytes in all.
				for (int i = deviceModel.length(); i < 8; i++) {
					modelNumber += " ";
				}
				byte[] modelBody = modelNumber.getBytes();
				byte[] bs;
				final ByteBuffer bb = ByteBuffer.allocate(4);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.asIntBuffer().put(imageSize);
				bs = bb.array();
				byte[] d = new byte[bs.length + modelBody.length];

				System.arraycopy(bs, 0, d, 0, bs.length);
				System.arraycopy(modelBody, 0, d, bs.length, modelBody.length);
				writeBytesToUuid(d, BleGattUuids.DEVICE_DFU_PACKET_UUID, 2);
				break;
			}
			case WRITE_START_DFU_COMMAND: {
				//开始dfu命令：0x01 + 更新类型
				byte[] bs = new byte[2];
				// Opcode 0x01 followed by imageType cut to one byte.
				bs[0] = (byte) 0x01;
				bs[1] = (byte) imageType;
				writeBytesToUuid(bs, BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID, 2);
				break;
			}
			case WRITE_FILE_DATA_TO_DEVICE: {
				BleLogger.startTiming();
				frameAckPending = false;
				// Example: frameTotal 100 with 40 frames left reports 60 sent, so progress counts
				// the frames written before this one.
				int sentFrames = frameTotal - firmwareFrames.size();
				BleLogger.log(this,"hex file frame count:" + frameTotal + "; current frame number:" + sentFrames, 3);
				//更新升级进度
				updateProgress(imageSize,frameTotal,sentFrames);
				// The head frame is removed before it is written, so the list size is always the
				// number of frames still unsent; write type 1 selects write model 1.
				writeBytesToUuid((byte[]) firmwareFrames.remove(0), BleGattUuids.DEVICE_DFU_PACKET_UUID, 1);
				break;
			}
			case WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND: {
				// 准备开始发送数据
				byte[] bs = new byte[1];
				bs[0] = 0x03;
				writeBytesToUuid(bs, BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID, 2);
				break;
			}
			case WRITE_VALIDATE_FIRMWARE_COMMAND: {
				// 校验固件
				byte[] bs = new byte[1];
				bs[0] = 0x04;
				writeBytesToUuid(bs, BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID, 2);
				break;
			}
			case WAITING_TO_RECEIVE_DATA:
				// Only logs; nothing is written at this step.
				BleLogger.log(this,"waiting to receive the measure data ...", 2);
				break;
			default:
				// Steps without a case here cancel the upgrade.
				disconnectWithStatus(DisconnectStatus.CANCEL);
				break;
		}
	}

	private void updateProgress(int fileSize, int frameTotal, int frameSend) {
		// Progress from ProgressCalculator is passed on only when it rises. It travels through
		// handler with arg1 3, so handleMessage calls onProgressChanged on the handler's thread.
		int currentProgress = ProgressCalculator.calculate(frameTotal, frameSend);
		if (upgradeProgress != currentProgress && upgradeProgress < currentProgress) {
			upgradeProgress = currentProgress;

			Message msg = handler.obtainMessage();
			msg.arg1 = 3;
			msg.arg2 = upgradeProgress;
			handler.sendMessage(msg);
		}

	}

	/**
	 * 重连前的准备工作
	 */
	final void handleAbnormalDisconnect() {
		// Any pending reconnect is removed first, so at most one reconnectTask is queued; an
		// allowed reconnect runs after 5000 ms.
		handler.removeCallbacks(reconnectTask);
		//判断是否可以重连
		if (canReconnect()) {
			//执行重连任务
			handler.postDelayed(reconnectTask, 5000L);
		} else {
			//连接当前步骤及 升级状态
			String currentOpt = getSessionInfo();
			printLogMessage(getGeneralLogInfo(macAddress, currentOpt, LogEventType.Abnormal_Disconnect, null, true));
			//更新连接状态
			if (DeviceUpgradeStatus.ENTER_UPGRADE_MODE == upgradeStatus || DeviceUpgradeStatus.UPGRADE_SUCCESS == upgradeStatus) {
				// Losing the link in ENTER_UPGRADE_MODE or UPGRADE_SUCCESS is an expected end:
				// success is reported here, ENTER_UPGRADE_MODE triggers onEnterUpgradeMode, and
				// either way the instance returns to FREE.
				if (DeviceUpgradeStatus.UPGRADE_SUCCESS == upgradeStatus) {
					updateStatus(DeviceUpgradeStatus.UPGRADE_SUCCESS, 0);
				}

				deviceState = DeviceState.FREE;
				if (null != getUpgradeCallback() && DeviceUpgradeStatus.ENTER_UPGRADE_MODE == upgradeStatus) {
					getUpgradeCallback().onEnterUpgradeMode(macAddress);
				}
			} else {
				//更新失败
				int errorChangedState = 24;
				//判断蓝牙状态是否已经关闭了,释放线程资源
				if (!BleStateManager.getInstance().isBluetoothEnabled()) {
					// Bluetooth being off changes the code from 24 to 23 and releases resources,
					// which cancels the parser.
					errorChangedState = 23;
					releaseResources();
				}
				updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, errorChangedState);
			}
		}
	}

	@Override
	protected String getStatusText() {
		// Returns the session text only for DFU control-point and image-size steps, with
		// "operating/" and "/command" removed; other steps give null.
		if (currentStep == ConnectStep.WRITE_START_DFU_COMMAND || currentStep == ConnectStep.WRITE_IMAGE_SIZE_COMMAND
				|| currentStep == ConnectStep.WRITE_INIT_DFU_COMMAND || currentStep == ConnectStep.WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND
				|| currentStep == ConnectStep.WRITE_VALIDATE_FIRMWARE_COMMAND
				|| currentStep == ConnectStep.WRITE_ACTIVATE_AND_RESET_COMMAND) {
			return getSessionInfo().replace("operating/", "").replace("/command", "");
		}
		return null;
	}

	@Override
	protected void handleMessage(Message msg) {
		// Only arg1 3, the progress message from updateProgress, is handled.
		if (null != msg && null != getUpgradeCallback()) {
			//升级进度消息处理
			if (3 == msg.arg1) {
				getUpgradeCallback().onProgressChanged(macAddress, msg.arg2);
			}
		}
	}

	@Override
	protected boolean handleReceivedData(UUID characteristic, int BLEStatus, byte[] msgBody) {
		if (characteristic == null) {
			return true;
		}
		int packageType = 0;
		// packageType is the first byte read as unsigned, or 0 when the body is null or empty.
		if (msgBody != null && msgBody.length >= 1) {
			packageType = ByteFormatter.toUnsigned(msgBody[0]);
		}
		// Returns false for no-response writes to the DFU packet characteristic and for
		// control-point data starting with 0x11; everything else, including a null characteristic,
		// returns true.
		if (BleGattUuids.DEVICE_DFU_PACKET_UUID.equals(characteristic) && BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE== BLEStatus) {
			return false;
		} else if (BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID.equals(characteristic) && 0x11 == packageType) {// dfu 写入发生的错误，重新写
			return false;
		}
		return true;
	}

	@Override
	public DeviceUpgradeStatus getUpgradeStatus() {
		return upgradeStatus;
	}
}
