/*
 * Runs a firmware update for one BLE device, tracking its place in the exchange by the ConnectStep
 * held in measureHandler. connect or connectByAddress checks the firmware file, starts the hex
 * loader and opens the GATT link. runWorkflowStep then sends the command for the current step, and
 * handleWriteResponse moves measureHandler on with nextProtocolStep after each write response.
 * During transfer each response leads to the next frame through a handler message with arg1 = 1,
 * which handleWorkerMessage sends; every sixth frame waits on frameAckPending. Disconnects and
 * connect timeouts go through handleDisconnect, which retries after 5 s up to the reconnect limit
 * or reports UPGRADE_FAILURE through updateStatus.
 */
package com.calrovia.ble.upgrade;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Message;

import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.device.DeviceCallback;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.business.upgrade.file.FirmwareFileCallback;
import com.calrovia.ble.business.upgrade.file.FirmwareFileLoader;
import com.calrovia.ble.gatt.GattEventListener;
import com.calrovia.ble.gatt.GattProtocolHandler;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.protocol.connection.BleConnection;
import com.calrovia.ble.protocol.callback.ConnectionListener;
import com.calrovia.ble.protocol.packet.BleCommand;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.packet.PacketBuilder;
import com.calrovia.ble.state.BleStateManager;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * 设备固件升级处理类
 */
@SuppressLint("InlinedApi")
public class FirmwareUpgrader extends GattProtocolHandler {

	ProtocolType protocolType;
	private String firmwareModel;
	private int dfuParam;
	private DeviceUpgradeStatus upgradeStatus;
	BleConnection bleConnection;
	/**
	 * Firmware frames as byte arrays, taken from index 0 by handleWorkerMessage; how many remain,
	 * set against frameCount, gives the progress index.
	 */
	List hexFrames;
	int frameCount;
	boolean sessionActive;
	/**
	 * Incremented on each write response during data transfer; at multiples of 6 the next frame is
	 * sent only if frameAckPending is set.
	 */
	int packetCounter;
	boolean frameAckPending;
	/**
	 * Sent as four little-endian bytes in the image-size command, and must be positive before
	 * handleWriteResponse runs that step.
	 */
	int imageSize;
	private File firmwareFile;
	/**
	 * Cleared when the init DFU response arrives; after the last frame's response, the step that
	 * follows data transfer runs only if this is set.
	 */
	boolean finishPending;
	private FirmwareFileLoader hexFileLoader;
	boolean upgradeAborted;
	/**
	 * Reset during indicate setup; after the image-size response the next step runs at once only
	 * when this is already true.
	 */
	boolean waitingForImageCheck = false;
	private FirmwareFileCallback fileCallback = new UpgradeFileParseCallback(this);
	private ConnectionListener connectionListener = new WeChatMeasureCallback(this);
	/**
	 * loginReceived and indicateEnabled are both reset during indicate setup; handleLoginPacket
	 * moves on only when indicateEnabled is already true.
	 */
	boolean loginReceived;
	boolean indicateEnabled;
	private GattEventListener gattListener = new WeChatUpgradeCallback(this);

	public FirmwareUpgrader(Context context, String bleNo, Queue messageQueue,File file) {
		super(bleNo);
		super.init(context,bleNo, messageQueue);
		this.upgradeStatus = DeviceUpgradeStatus.UNKNOWN;
		// timeoutValue also serves as the reconnect counter read by canReconnect and
		// getReconnectCount, so it starts at zero.
		this.timeoutValue = 0;
		this.messageQueue = null;
		this.callbackTask = null;
		this.firmwareFile = file;
		this.hexFileLoader = new FirmwareFileLoader(fileCallback);
	}
	/**
	 * 是否允许重连升级设备
	 */
	private boolean canReconnect() {
		// Needs Bluetooth on, a status of CONNECT_DEVICE or CONNECT_UPGRADE_MODE_DEVICE, and
		// timeoutValue 0 to 4. onReconnect adds one before each attempt, so the fifth attempt
		// leaves 5 and the next disconnect fails.
		if (!BleStateManager.getInstance().isBluetoothEnabled()
				|| DeviceUpgradeStatus.CONNECT_DEVICE != upgradeStatus && DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE != upgradeStatus
				|| this.timeoutValue > 4) {
			return false;
		}
		return true;
	}
	/**
	 * 处理设备断开连接
	 */
	final void handleDisconnect() {
		// A pending retry is removed first, so repeated disconnect events leave at most one retry
		// queued, 5 seconds out.
		handler.removeCallbacks(reconnectTask);
		if (canReconnect()) {
			handler.postDelayed(reconnectTask, 5000L);
		} else {
			String flowName = getFlowName();
			printLogMessage(getGeneralLogInfo(logTag, flowName, LogEventType.Abnormal_Disconnect, null, true));
			// In ENTER_UPGRADE_MODE or UPGRADE_SUCCESS the disconnect is not a failure: the
			// handler goes back to FREE, and the helper is told when the device entered upgrade
			// mode. In other statuses the code is 23 if Bluetooth is off (the handler is also
			// released), 25 if writeFailed, otherwise 24.
			if (DeviceUpgradeStatus.ENTER_UPGRADE_MODE != upgradeStatus && DeviceUpgradeStatus.UPGRADE_SUCCESS != upgradeStatus) {
				int errorCode = 24;
				if (!BleStateManager.getInstance().isBluetoothEnabled()) {
					errorCode = 23;
					this.release();
				} else if (writeFailed) {
					errorCode = 25;
				}
				updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, errorCode);
				return;
			}
			this.state = DeviceState.FREE;
			if (this.getHelper() != null && DeviceUpgradeStatus.ENTER_UPGRADE_MODE == upgradeStatus) {
				this.getHelper().onDeviceEnterUpgradeMode(logTag);
			}
		}
	}
	/**
	 * 更新设备升级状态
	 */
	void updateStatus(DeviceUpgradeStatus status,int errorCode) {
		// UPGRADE_FAILURE is final here: once reached, later calls change nothing and raise no
		// callback.
		if (DeviceUpgradeStatus.UPGRADE_FAILURE == upgradeStatus)
			return;
		this.upgradeStatus = status;
		if (this.getHelper() != null)
			this.getHelper().onUpgradeStatusChange(this, this.logTag, status,errorCode);
	}
	/**
	 * 执行升级设备工作流程
	 */
	void runWorkflowStep(ConnectStep type) {
		// A null step has no command to send, so the run fails with code -1 and the link is
		// closed.
		if (type == null) {
			String errorMessage = "failed to handle working flow,program exception....";
			printLogMessage(getGeneralLogInfo(logTag, errorMessage,LogEventType.Upgrade_Message, null, false));
			updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,-1);
			closeConnection(DisconnectStatus.CANCEL);
			return;
		}
		switch (type) {
		case SET_INDICATE_FOR_CHARACTERISTICS:
			loginReceived = false;
			indicateEnabled = false;
			waitingForImageCheck = false;
			// An upgrade-mode device on the UPGRADE protocol passes a null list to
			// enableCharacteristics; every other case lists the single "1531" entry.
			if (DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE == upgradeStatus && ProtocolType.UPGRADE == protocolType) { // 设置升级特征号
				enableCharacteristics(taskQueue, null);
				return;
			}
			List charList = new ArrayList();
			charList.add("1531");
			enableCharacteristics(taskQueue, charList);
			break;
		case WRITE_UPGRADE_MODE_TO_DEVICE:
			updateStatus(DeviceUpgradeStatus.ENTER_UPGRADE_MODE,0);
			loginReceived = false;
			// peek leaves the command at the head of resultQueue rather than removing it.
			operation = (BleCommand) resultQueue.peek();
			queueWritePacket(operation);
			break;
		case WAITING_TO_RECEIVE_DATA:
			String msg = "waiting to receive the measure data ...";
			BleLogger.log(this, msg, 2);
			break;
		case WRITE_START_DFU_COMMAND: // 开始固件升级命令
			// Only the low byte of dfuParam is kept; the control point gets {0x01, that byte}, and
			// type 2 selects an acknowledged write in sendCommand.
			byte cmdType = (byte) dfuParam;
			UUID controlPointID = BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID;
			byte[] values = new byte[] { 0x01, cmdType };
			this.sendCommand(values, controlPointID, 2);
			break;
		case WRITE_INIT_DFU_COMMAND: // 写入初始化DFU命令
			String initMsg = "write init data to device.....";
			BleLogger.log(this, initMsg, 3);
			byte[] ret = new byte[3];
			ret[0] = 0x08;// init command
			// asIntBuffer takes the buffer's byte order when it is created, so order is set first.
			// The int 6 becomes 06 00 00 00, and the first two bytes make the command {0x08, 0x06,
			// 0x00}.
			ByteBuffer crc = ByteBuffer.allocate(4);
			crc.order(ByteOrder.LITTLE_ENDIAN);
			crc.asIntBuffer().put(6);
			byte[] byArray = crc.array();
			System.arraycopy(byArray, 0, ret, 1, 2);// copy 2 bytes
			this.sendCommand(ret, BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID, 2);
			break;
		case WRITE_IMAGE_SIZE_COMMAND: // 检测固件大小与合法性
			String message = "upgrade Process >> write image size and check model to device.....";
			BleLogger.log(this, message, 3);
			String validationModel = this.firmwareModel;
			int checkSize = 8; // size
			// Models shorter than 8 characters are padded with spaces, so "AB" becomes "AB" plus
			// six spaces; longer models are sent whole, and getBytes uses the platform default
			// charset.
			if (validationModel.length() < checkSize) {
				int i = validationModel.length();
				while (i < checkSize) {
					validationModel += " ";
					i++;
				}
			}
			byte[] scModels = validationModel.getBytes();
			// The payload is the size followed by the model. For example, imageSize 0x1234 with
			// model "AB" gives 34 12 00 00 and then the 8 model bytes, 12 bytes in all, written to
			// the packet characteristic.
			ByteBuffer imageSizeB = ByteBuffer.allocate(4);
			imageSizeB.order(ByteOrder.LITTLE_ENDIAN);
			imageSizeB.asIntBuffer().put(imageSize);
			byte[] bimageArray = imageSizeB.array();
			byte[] imgs = new byte[scModels.length + bimageArray.length];
			System.arraycopy(bimageArray, 0, imgs, 0, bimageArray.length);
			System.arraycopy(scModels, 0, imgs, bimageArray.length,scModels.length);
			this.sendCommand(imgs, BleGattUuids.DEVICE_DFU_PACKET_UUID, 2);// write
			break;
		case WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND: // 开始传输固件包数据
			byte[] cVals = new byte[] { 0x03 };
			this.sendCommand(cVals,BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID, 2);
			break;
		case WRITE_VALIDATE_FIRMWARE_COMMAND: // 验证固件包
			byte[] validation = new byte[] { 0x04 };
			this.sendCommand(validation,BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID, 2);
			break;
		case WRITE_ACTIVATE_AND_RESET_COMMAND: // 激活命令
			byte[] activeCmds = new byte[] { 0x05 };
			this.sendCommand(activeCmds,BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID, 2);
			break;
		case WRITE_FILE_DATA_TO_DEVICE:
			BleLogger.startTiming();
			this.frameAckPending = false;
			// The index is taken before handleWorkerMessage removes the next frame, so it counts
			// frames already sent: frameCount 100 with 40 left gives 60.
			int currentFrame = this.frameCount - this.hexFrames.size();
			message = "hex file frame count:" + this.frameCount
					+ "; current frame number:" + currentFrame;
			BleLogger.log(this, message, 3);
			// The frame is sent from the handler thread, in handleWorkerMessage, not from inside
			// this call.
			Message m = handler.obtainMessage();
			m.arg1 = 1;// upgrade procedure
			handler.sendMessage(m);
			if (this.getHelper() != null) {
				this.getHelper().onUpgradeProgress(logTag, this.imageSize, this.frameCount,
						currentFrame);
			}
			break;
		default:
			// Any step without a branch here ends the session.
			closeConnection(DisconnectStatus.CANCEL);
			break;
		}
	}
	/**
	 * 处理微信登录
	 * 
	 */
	void handleLoginPacket(String data) {
		// Needs at least 16 characters once spaces are removed: characters 8 to 11 are read as a
		// base-16 command and characters 12 to 15 go to PacketBuilder.
		String tempData = data.replace(" ", "");
		int cmd = Integer.valueOf(
				tempData.substring(8, 12), 16);
		String pkts = tempData.substring(12, 16);
		List pktList = new ArrayList();
		// The parsed base-16 value is compared with the decimal literal 10001.
		if (10001 == cmd) {// login
			pktList = PacketBuilder.buildUpdateModePackets(pkts);
			if (pktList == null || pktList.size() == 0) {
				closeConnection(DisconnectStatus.CANCEL);
				return;
			} 
			sendWechatPackets(pktList, CharacteristicWriteType.UNKNOWN);
			loginReceived = true;
			// The run moves on only if indications are already enabled and the step is still
			// indicate setup. Otherwise the "repeat" message is logged, even when indications are
			// simply not enabled yet.
			if (this.indicateEnabled && measureHandler == ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS) {
				measureHandler = nextProtocolStep();
				if (measureHandler == ConnectStep.WRITE_UPGRADE_MODE_TO_DEVICE) {
					runWorkflowStep(measureHandler);
				}else{
					String errorMessage = "failed to write upgrade command,program exception...."+ this.getFlowName();
					printLogMessage(getGeneralLogInfo(logTag, errorMessage,LogEventType.Upgrade_Message, null, false));
					this.closeConnection(DisconnectStatus.CANCEL);
				}
				
			}else{
				String message = "repeat receive the login packet.....";
				printLogMessage(getGeneralLogInfo(logTag, message,LogEventType.Upgrade_Message, null, false));
			}
		}else{
			String message = "not login packet,close characteristic.....";
			printLogMessage(getGeneralLogInfo(logTag, message,LogEventType.Upgrade_Message, null, true));
			// Anything other than a login packet disables the listed characteristic rather than
			// ending the session.
			List charList = new ArrayList();
			charList.add("FEC8");
			disableCharacteristics(characteristicQueue , charList);	
		}
	}
	/**
	 * 发送微信协议包
	 * 
	 */
	private void sendWechatPackets(List list, CharacteristicWriteType packetFormat) {
		if (list == null || list.size() <= 0) {
			return;
		}
		UUID controlPointID = BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT;
		UUID characterID = BleGattUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID;	
		int type = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
		for (int i = 0; i<list.size(); i++) {
			// Brackets are stripped from each packet string before it is queued as a response
			// packet on the WeChat write characteristic.
			String temp = ((String) list.get(i)).toString().replace("[", "").replace("]", "");
			queueResponsePacket(temp, controlPointID, characterID, type,PacketProfile.PACKET_RESPONSE_COMMAND,packetFormat);
		}

	}
	/**
	 * 处理写入结果
	 * 
	 */
	void handleWriteResponse(byte[] values,UUID characterUUID) {
		
		// Responses to DFU control commands are reported with their hex bytes and a stage name,
		// taken from the flow name without its "operating/" and "/command" parts.
		if(measureHandler == ConnectStep.WRITE_START_DFU_COMMAND 
				|| measureHandler == ConnectStep.WRITE_IMAGE_SIZE_COMMAND 
				|| measureHandler == ConnectStep.WRITE_INIT_DFU_COMMAND 
				|| measureHandler == ConnectStep.WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND 
				|| measureHandler == ConnectStep.WRITE_VALIDATE_FIRMWARE_COMMAND
				|| measureHandler == ConnectStep.WRITE_ACTIVATE_AND_RESET_COMMAND){
			String uuidStr = UuidFormatter.format(characterUUID);
			String stage = getFlowName().replace("operating/", "").replace("/command", "");
			String content = ByteFormatter.toHexString(values) + "; status="+stage;
			EventReporter.getInstance().report(logTag, LogEventType.Write_Response , true, content , uuidStr);	 
		}
		// Only WRITE_IMAGE_SIZE_COMMAND may follow the start command; any other next step closes
		// the link.
		if (measureHandler == ConnectStep.WRITE_START_DFU_COMMAND) {
			measureHandler = nextProtocolStep();
			if (measureHandler != ConnectStep.WRITE_IMAGE_SIZE_COMMAND) {
				closeConnection(DisconnectStatus.CANCEL);
				return;
			}
			// The image size step needs the hex loader to have produced frames and a positive
			// imageSize. Until then measureHandler stays at WRITE_IMAGE_SIZE_COMMAND and is left
			// pending.
			if (this.hexFrames != null && this.hexFrames.size() > 0 && this.imageSize > 0) {
				runWorkflowStep(measureHandler);
			}else{
				BleLogger.log(this, "Waiting for hex file processor.....,",3);
			}
			// 处理写入图片大小命令
		} else if (measureHandler == ConnectStep.WRITE_IMAGE_SIZE_COMMAND) {
			measureHandler = nextProtocolStep();
			// measureHandler advances either way, but the next step is run only when
			// waitingForImageCheck is already set.
			if (waitingForImageCheck) {
				runWorkflowStep(measureHandler);
			}
		} else if (measureHandler == ConnectStep.WRITE_INIT_DFU_COMMAND) { // 写入初始化DFU命令
			// Cleared before transfer begins, so the end-of-transfer check in the WRITE_FILE_DATA
			// branch waits for it to be set again.
			finishPending = false;
			runWorkflowStep(nextProtocolStep());
		} else if(measureHandler == ConnectStep.WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND){ // 开始传输固件包数据
			// start upgrade procedure
			updateStatus(DeviceUpgradeStatus.UPGRADING,0);// 升级中，等待写入固件数据
			// UPGRADING is reported before the next step, expected to be
			// WRITE_FILE_DATA_TO_DEVICE, runs directly.
			runWorkflowStep(nextProtocolStep());
		}else if(measureHandler == ConnectStep.WRITE_FILE_DATA_TO_DEVICE){
			// One frame is in flight at a time, and each response sends the next. Responses 1 to 5
			// continue at once; on the 6th, 12th and so on no frame is sent from here unless
			// frameAckPending is true.
			if(hexFrames.size() > 0){
				packetCounter ++;
				if(packetCounter > 0 && (packetCounter % 6 == 0)){// 每6包检查一次设备确认
					if(frameAckPending){ // continue write package
						runWorkflowStep(measureHandler);
					}
				}else{ // continue write package
					runWorkflowStep(measureHandler);
				}
				
			}else{ 
				// After the last frame, timing stops and the step advances, but it runs only if
				// finishPending is already true.
				BleLogger.stopTiming();
				measureHandler = nextProtocolStep(); // waiting for device end
				if(finishPending){
					runWorkflowStep(measureHandler);
				}
			}
		}else if(measureHandler == ConnectStep.WRITE_ACTIVATE_AND_RESET_COMMAND){
			// A response whose first byte is not 0x05, the command byte, resends the activate
			// command; a null value or a 0x05 first byte counts as success.
			if(values != null && 0x05 != values[0]){
				String msg = "resend activate and reset command...";
				printLogMessage(getSupperLogInfo(this.deviceId, msg,LogEventType.Program_Exception, null, true));
				runWorkflowStep(measureHandler);
			}else{
				measureHandler = nextProtocolStep();
				updateStatus(DeviceUpgradeStatus.UPGRADE_SUCCESS,0);
			}
		}
	}
	/**
	 * 发送命令到设备
	 * 
	 */
	@SuppressLint("InlinedApi")
	private void sendCommand(byte[] values, UUID uuid,int type) { 
		// Locking on this keeps the queueing and the idle check together against other callers
		// that hold the same lock.
		synchronized (this) {
			UUID serviceID = null;
			UUID characterID = null;
			// Type 1 becomes WRITE_TYPE_NO_RESPONSE (used for frames); any other value becomes
			// WRITE_TYPE_DEFAULT.
			type = 1 == type ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
			// WeChat-style protocols ignore the uuid argument and use the WeChat write
			// characteristic; UPGRADE uses the DFU service with the given uuid; other protocol
			// types leave both null.
			if (this.protocolType == ProtocolType.A5 || this.protocolType == ProtocolType.WECHAT_PEDOMETER || this.protocolType == ProtocolType.WECHAT_CALL_PEDOMETER) {
				serviceID = BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT;
				characterID = BleGattUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID;
			} else if (this.protocolType == ProtocolType.UPGRADE) {
				serviceID = BleGattUuids.DEVICE_DFU_SERVICE_UUID;
				characterID = uuid;
			}
			queueWritePacket(values, serviceID, characterID, type,PacketProfile.UNKNOWN, CharacteristicWriteType.UNKNOWN);

			// When the handler is idle, the head of resultQueue is removed and written here.
			if (!this.isWorking()) {
				if (resultQueue != null && resultQueue.size() > 0) {
					operation = (BleCommand) resultQueue.remove();
					queueWritePacket(operation);
				}
			}
		}
	}
	/**
	 * 断开设备连接
	 * 
	 */
	@SuppressLint("NewApi")
	final void closeConnection(DisconnectStatus disconnectStatus) {
		super.cancelTimeouts(); 
		super.cancelReconnect();
		// Resets the reconnect count. REQUEST skips disconnectGatt because cancelUpgrade calls
		// requestDisconnect just before.
		this.timeoutValue = 0;// 终止任务时，连接端超时次数
		if (DisconnectStatus.REQUEST != disconnectStatus) {
			this.disconnectGatt(disconnectStatus);
		}
	}
	
	@Override
	protected void onWorkerStop() {
	}
	
	@Override
	public String getDeviceMac() {
		// logTag holds the device address: onReconnect also passes it to getRemoteDevice and
		// connectByAddress.
		return this.logTag;
	}

	@Override
	public DeviceConnectState getConnectState() {
		return this.connectState;
	}

	@Override
	public void cancelUpgrade() {
		// Code 23 when Bluetooth is off or turning off, otherwise 26. Because failure is final in
		// updateStatus, an earlier failure is not replaced.
		if (DeviceUpgradeStatus.UPGRADE_SUCCESS != this.upgradeStatus) {
			int state = LsBleManager.getInstance().currentBluetoothState;
			String tips = null;
			if (state == BluetoothAdapter.STATE_TURNING_OFF
					|| state == BluetoothAdapter.STATE_OFF) {
				tips = "cancel device upgrade process by bluetooth off...";
				updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,23);
			} else {
				tips = "cancel device upgrade process by user...";
				updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,26);
			}
			printLogMessage(getGeneralLogInfo(logTag, tips, LogEventType.Upgrade_Message,null, true));		
		}
		// Releasing first cancels the loader before the disconnect is requested and timers are
		// cleared.
		this.release();
		super.requestDisconnect();
		this.closeConnection(DisconnectStatus.REQUEST);
	}

	@Override
	public int getReconnectCount() {
		return this.timeoutValue;
	}

	@Override
	public DeviceUpgradeStatus getUpgradeStatus() {
		return this.upgradeStatus;
	}

	/**
	 * 设置设备升级参数
	 * 
	 */
	public void setUpgradeParams(int dfuParam, String model) {
		// dfuParam supplies the second byte of the start command and model the padded model text.
		// Both must be set before those steps run.
		this.dfuParam = dfuParam;
		this.firmwareModel = model;
	}

	@Override
	public void connect(BluetoothDevice device, Queue taskQueue,boolean isReconnect, DeviceState state) {
		// Only a FREE handler may start a new connection; otherwise the call is logged and
		// ignored.
		if (DeviceState.FREE != this.state) {// 设备状态错误，不允许连接
			String tips = "no permission to connect device again,status error >>"+ state + "; currentStatus:" + this.state;
			printLogMessage(getSupperLogInfo(logTag, tips,
					LogEventType.Upgrade_Message, null, true));
			return;
		}
		// A missing or non-regular file fails at once with code 2.
		if (this.firmwareFile == null || !this.firmwareFile.exists()|| !this.firmwareFile.isFile()) { // 升级文件不存在，退出
			String tips = "failed to upgrade device,file error...";
			printLogMessage(getSupperLogInfo(logTag, tips,
					LogEventType.Upgrade_Message, null, true));
			updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,2);
			closeConnection(DisconnectStatus.CANCEL);
			return;
		}
		// Cleared before loading, so frames from an earlier run cannot satisfy the image-size
		// check in handleWriteResponse.
		this.hexFrames = null;
		this.hexFileLoader.loadFile(firmwareFile, logTag);
		this.state = state;
		// Set directly, not through updateStatus, so an earlier UPGRADE_FAILURE is overwritten.
		// DeviceState.ENTER_UPGRADE_MODE maps to CONNECT_DEVICE; any other state maps to
		// CONNECT_UPGRADE_MODE_DEVICE, and updateStatus then reports the result.
		this.upgradeStatus = DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE;
		if (DeviceState.ENTER_UPGRADE_MODE == state) {
			this.upgradeStatus = DeviceUpgradeStatus.CONNECT_DEVICE;
		}
		updateStatus(this.upgradeStatus,0);// update upgrade status
		this.deviceId = device.getAddress();
		this.bleConnection = new BleConnection(logTag, this.connectionListener);
		super.connect(device, taskQueue,this.gattListener, state);
	}

	@Override
	protected void handleWorkerMessage(Message msg) {
		// Only frame-send messages (arg1 = 1) on the UPGRADE protocol are handled. hexFrames must
		// then hold at least one frame.
		if (msg == null || 1 != msg.arg1 || this.protocolType != ProtocolType.UPGRADE)
			return;
		// The frame is removed from the list before it is queued, so the list length always equals
		// the frames still to send.
		byte[] values = (byte[]) this.hexFrames.remove(0);
		sendCommand(values, BleGattUuids.DEVICE_DFU_PACKET_UUID, 1);
	}

	@Override
	public void setCallback(DeviceCallback handler) {
		this.deviceType = handler;
	}

	@Override
	public void connectByAddress(String address, Queue queue,DeviceState state) {
		
		if (DeviceState.FREE != this.state) {// 设备状态错误，不允许连接
			String tips = "no permission to connect again,status error >>"+ state + "; currentStatus:" + this.state;
			printLogMessage(getSupperLogInfo(logTag, tips,
					LogEventType.Upgrade_Message, null, true));
			return;
		}
		
		if (this.firmwareFile == null || !this.firmwareFile.exists()|| !this.firmwareFile.isFile()) { // 升级文件不存在，退出
			String tips = "failed to upgrade device,file error...";
			printLogMessage(getSupperLogInfo(logTag, tips,
					LogEventType.Upgrade_Message, null, true));
			updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,2);
			closeConnection(DisconnectStatus.CANCEL);
			return;
		}
		this.hexFrames = null;
		this.hexFileLoader.loadFile(this.firmwareFile, logTag);
		this.state = state;
		this.upgradeStatus = DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE;
		if (DeviceState.ENTER_UPGRADE_MODE == state) {
			this.upgradeStatus = DeviceUpgradeStatus.CONNECT_DEVICE;
		}
		updateStatus(this.upgradeStatus,0);// update upgrade status
		this.deviceId = address;
		this.bleConnection = new BleConnection(logTag, this.connectionListener);
		// Same checks and status mapping as connect, but the device is reached by address.
		super.connectByAddress(address, queue, this.gattListener, state);
	}
	
	
	@Override
	@SuppressLint("NewApi")
	public void release() {
		super.release();
		// The loader is cancelled and dropped so no parse result arrives after release.
		if (this.hexFileLoader != null) {
			this.hexFileLoader.cancel();
			this.hexFileLoader = null;
		}
	}
	
	@Override
	protected void onReconnect() {
		BleStateManager stateManager = BleStateManager.getInstance();
		if (!stateManager.isBluetoothEnabled()) {
			String tips = "no permission to reconnect upgrade device,ble status error...";
			printLogMessage(getGeneralLogInfo(logTag, tips, LogEventType.Upgrade_Message, null, true));
			updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,23);
			closeConnection(DisconnectStatus.CANCEL);
			return;
		}
		BluetoothDevice device = null;
		// State is set to FREE before each retry. Both branches call the four-argument inherited
		// overloads that take the GATT listener, not the overrides above, so the file is not
		// reloaded and upgradeStatus is kept.
		if (DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE == this.upgradeStatus) {// reconnect for upgrade mode device
			/**
			 * 设备已经进入升级模式，需直接重连设备
			 */
			this.scheduleConnectTimeout();
			// Counted before connecting; canReconnect stops retries once this passes 4.
			this.timeoutValue++;
			String message = "reconnect upgrade device["+ this.deviceId + "] ;count=" + this.timeoutValue;
			printLogMessage(getGeneralLogInfo(logTag, message, LogEventType.Reconnect_Message, null, true));
			this.state = DeviceState.FREE;
			// An upgrade-mode device is reconnected by address with DeviceState.UPGRADING.
			this.connectByAddress(this.logTag, this.characteristicQueueCopy,this.gattListener, DeviceState.UPGRADING);
		} else if (DeviceUpgradeStatus.CONNECT_DEVICE == this.upgradeStatus) { //reconnect for normal mode device
			this.scheduleConnectTimeout();
			this.timeoutValue++;// increase timeout value
			String message = "reconnect upgrade device["+ this.deviceId + "] ;count=" + this.timeoutValue;
			printLogMessage(getGeneralLogInfo(logTag, message, LogEventType.Reconnect_Message, null, true));
			this.state = DeviceState.FREE;
			// A normal-mode device is looked up by address and reconnected with
			// ENTER_UPGRADE_MODE, or by address alone if the lookup returns null.
			device = stateManager.getRemoteDevice(this.logTag);
			if (device != null) {
				this.connect(device, this.characteristicQueueCopy,this.gattListener, DeviceState.ENTER_UPGRADE_MODE);
			}else{
				this.connectByAddress(this.logTag, this.characteristicQueueCopy,this.gattListener, DeviceState.ENTER_UPGRADE_MODE);
			}
		} else {
			String message = "failed to reconnect upgrade device,status error="+ this.upgradeStatus;
			printLogMessage(getGeneralLogInfo(logTag, message, LogEventType.Upgrade_Message, null, true));
			// Any other status cannot be resumed, so the run fails with code 24.
			updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,24);
			this.closeConnection(DisconnectStatus.CANCEL);
		}
	}
	@Override
	protected void onConnectTimeout() {
		// The pending retry is cancelled first; with Bluetooth off the run fails with code 23
		// without retrying.
		this.cancelReconnect();
		BleStateManager stateManager = BleStateManager.getInstance();
		if (!stateManager.isBluetoothEnabled()) {
			String tips = "connect timeout,failed to upgrade device,ble status error...";
			printLogMessage(getGeneralLogInfo(logTag, tips, LogEventType.Upgrade_Message, null, true));
			updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,23);
			closeConnection(DisconnectStatus.CANCEL);
			return;
		}
		// After the timed-out link is dropped, handleDisconnect decides between a new retry and
		// failure.
		this.disconnectOnTimeout();
		this.handleDisconnect();
	}
}
