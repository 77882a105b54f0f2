/*
 * Runs a firmware upgrade over BLE for one device. connect or connectByAddress checks and loads
 * the firmware file, then opens the GATT link. Each step of the upgrade is a ConnectStep:
 * handleWorkflowState writes the command for a step, and handleWriteResponse moves to the next
 * step when a write is answered. Firmware frames go out one per worker message through
 * handleWorkerMessage, and progress and status reach the helper through updateStatus. Disconnects
 * end in handleDisconnect, which either schedules a reconnect or reports the final outcome.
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

@SuppressLint("InlinedApi")
public class DeviceUpgradeProcess extends GattProtocolHandler{

	
	/**
	 * connect checks that this exists and is a regular file before it hands it to
	 * firmwareFileLoader.
	 */
	private File firmwareFile;
	/**
	 * Starts as UNKNOWN. Once it is UPGRADE_FAILURE, updateStatus no longer changes it, although
	 * connect and handleWriteResponse also assign it directly.
	 */
	private DeviceUpgradeStatus upgradeStatus;
	private FirmwareFileLoader firmwareFileLoader;
	private FirmwareFileCallback firmwareCallback;
	/**
	 * Sent as the second byte of the start-DFU command after a cast to byte, so only its low 8
	 * bits reach the device.
	 */
	private int firmwareVersion;
	/**
	 * Its first four bytes go into the image-size command, so setFirmwareInfo must give a non-null
	 * value before that step runs.
	 */
	private String firmwareModel;
	
	/**
	 * Set true once the login response packets are queued, and cleared again at the indicate and
	 * upgrade-mode steps.
	 */
	boolean waitingForResponse;
	/**
	 * Cleared at the indicate step. handleLoginPacket advances the flow only while this is true.
	 */
	boolean characteristicIndicated;
	/**
	 * Chooses the service and characteristic in sendCommand, and frames are written only when it
	 * is UPGRADE.
	 */
	ProtocolType protocolType;
	int imageSize;//file bytes length
	int frameCount;//file total frame count
	/**
	 * Byte-array frames taken from the front, one per worker message. frameCount minus the
	 * remaining size gives the current frame number.
	 */
	List firmwareFrames;
	/**
	 * Cleared at the init-DFU step. After the last frame, the next step runs immediately only if
	 * this is true.
	 */
	boolean fileDataFinished;
	/**
	 * Cleared before each frame is sent. On every sixth frame response, the next frame goes out
	 * only if this is already true.
	 */
	boolean frameAckPending;
	/**
	 * Counts frame write responses and drives the every-sixth-frame check in handleWriteResponse.
	 */
	int framesSentSinceCheck;
	BleConnection connection;
	private ConnectionListener connectionListener;
	private GattEventListener bleCallback;
	boolean aborted;



	/**
	 * The three listeners are built before super.init. timeoutValue also serves as the reconnect
	 * counter and starts at 0.
	 */
	public DeviceUpgradeProcess(Context context, String macAddress,
			Queue characteristicQueue,File firmwareFile) {
		super(macAddress);
		firmwareCallback=new UpgradeFileParseListener(this);
		connectionListener=new WechatMeasureDataListener(this);
		bleCallback=new DeviceUpgradeCallback(this);
		super.init(context, macAddress, characteristicQueue);
		this.upgradeStatus=DeviceUpgradeStatus.UNKNOWN;
		this.timeoutValue=0;
		this.messageQueue=null;
		this.callbackTask=null;
		this.firmwareFile=firmwareFile;
		firmwareFileLoader = new FirmwareFileLoader(firmwareCallback);
	}



	@Override
	protected void onWorkerStop() {
		
	}

	@Override
	public String getDeviceMac() {
		// Returns logTag, which onReconnect also passes to getRemoteDevice as the device address.
		return this.logTag;
	}

	@Override
	public DeviceConnectState getConnectState() {
		return this.connectState;
	}

	

	/**
	 * If the upgrade has not already succeeded, reports failure with level 23 when Bluetooth is
	 * off or turning off, and 26 otherwise. It then releases resources and requests the
	 * disconnect. disconnectWithStatus(REQUEST) only clears timers and the reconnect count,
	 * because REQUEST returns before disconnectGatt.
	 */
	@Override
	public void cancelUpgrade() {
		if(DeviceUpgradeStatus.UPGRADE_SUCCESS != this.upgradeStatus){
			int bleState = LsBleManager.getInstance().currentBluetoothState;
			 String reason="cancel device upgrade process by user...";
			 int level=26;
			if(BluetoothAdapter.STATE_OFF == bleState || BluetoothAdapter.STATE_TURNING_OFF == bleState){
				reason="cancel device upgrade process by bluetooth off...";
				level=23;
			}
			updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, level);
			printLogMessage(this.getGeneralLogInfo(this.logTag, reason,
					LogEventType.Upgrade_Message, null, true));
		}
		this.release();
		super.requestDisconnect();
		this.disconnectWithStatus(DisconnectStatus.REQUEST);
	}
	
	

	@Override
	protected void handleWorkerMessage(Message msg) {
		// Message arg1 1 is posted by the WRITE_FILE_DATA_TO_DEVICE step. It removes the head
		// frame and writes it with write type 1 (no response) to the DFU packet characteristic.
		if (null == msg) {
			return;
		}
		/**
		 * message id=1,writer hex file to device
		 */
		if (1 == msg.arg1 && ProtocolType.UPGRADE == protocolType) {
			byte[] bytes = (byte[]) firmwareFrames.remove(0);
			sendCommand(bytes, BleGattUuids.DEVICE_DFU_PACKET_UUID, 1);
		}
	}

	@Override
	public int getReconnectCount() {
		// Incremented by onReconnect and reset to 0 by disconnectWithStatus.
		return this.timeoutValue;
	}

	@Override
	public DeviceUpgradeStatus getUpgradeStatus() {
		return this.upgradeStatus;
	}
	
	
	/**
	 * Must be called before the start-DFU and image-size steps, which read both values.
	 */
	public void setFirmwareInfo(int firmwareVersion, String firmwareModel) {
		this.firmwareVersion = firmwareVersion;
		this.firmwareModel = firmwareModel;
	}


	/**
	 * Accepted only while the state is FREE. ENTER_UPGRADE_MODE maps to CONNECT_DEVICE, and every
	 * other status maps to CONNECT_UPGRADE_MODE_DEVICE. The file load starts before the GATT
	 * connect, so frames may be ready before or after the start-DFU response arrives.
	 */
	@Override
	public void connect(BluetoothDevice device, Queue characteristicQueue,
			boolean autoConnect, DeviceState status) {
		if (DeviceState.FREE != this.state) {
			String msg = "no permission to connect device again,status error >>" + status + "; currentStatus:" + this.state;
			this.printLogMessage(getSupperLogInfo(
					this.logTag, msg,
					LogEventType.Upgrade_Message, null, true));
			return;
		}

		if (firmwareFile == null || !firmwareFile.exists() || !(firmwareFile.isFile())) {
			this.printLogMessage(getSupperLogInfo(
					this.logTag,
					"failed to upgrade device,file error...",
					LogEventType.Upgrade_Message, null, true));
			this.updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, 2);
			disconnectWithStatus(DisconnectStatus.CANCEL);
			return;
		}
		// Clearing the frames makes the start-DFU response wait for this load instead of using
		// frames from an earlier attempt.
		firmwareFrames = null;
		firmwareFileLoader.loadFile(firmwareFile, this.logTag);
		this.state = status;
        upgradeStatus=DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE;
        if(DeviceState.ENTER_UPGRADE_MODE == status){
        	upgradeStatus=DeviceUpgradeStatus.CONNECT_DEVICE;
        }
		this.updateStatus(upgradeStatus, 0);
		this.deviceId = device.getAddress();
		connection = new BleConnection(logTag, connectionListener);
		super.connect(device, characteristicQueue, bleCallback, status);
	}

	/**
	 * Same flow as connect, except the device is identified by address, which also becomes
	 * deviceId.
	 */
	@Override
	public void connectByAddress(String address, Queue characteristicQueue,
			DeviceState status) {
		if (DeviceState.FREE != this.state) {
			String msg = "no permission to connect again,status error >>" + status + "; currentStatus:" + this.state;
			this.printLogMessage(getSupperLogInfo(
					this.logTag,
					msg,
					
					LogEventType.Upgrade_Message, null, true));
			return;
		}
		if (firmwareFile == null || !firmwareFile.exists() || !(firmwareFile.isFile())) {
			this.printLogMessage(getSupperLogInfo(
					this.logTag,
					"failed to upgrade device,file error...",
					LogEventType.Upgrade_Message, null, true));
			this.updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, 2);
			disconnectWithStatus(DisconnectStatus.CANCEL);
			return;
		}
		firmwareFrames = null;
		firmwareFileLoader.loadFile(firmwareFile, this.logTag);
		this.state = status;
        upgradeStatus=DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE;
        if(DeviceState.ENTER_UPGRADE_MODE == status){
        	upgradeStatus=DeviceUpgradeStatus.CONNECT_DEVICE;
        }
		this.updateStatus(upgradeStatus, 0);
		this.deviceId = address;
		connection = new BleConnection(logTag, connectionListener);
		super.connectByAddress(address, characteristicQueue, bleCallback, status);
	}

	/**
	 * Cancels any file load in progress. The loader is not recreated afterwards.
	 */
	@Override
	@SuppressLint("NewApi")
	public void release() {
		super.release();
		if(null != firmwareFileLoader){
			firmwareFileLoader.cancel();
			firmwareFileLoader=null;
		}
	}



	/**
	 * With Bluetooth off, fails with code 23 and cancels. Otherwise it drops the link and lets
	 * handleDisconnect decide whether to retry.
	 */
	@Override
	protected void onConnectTimeout() {
		this.cancelReconnect();
		if (!BleStateManager.getInstance().isBluetoothEnabled()) {
			this.printLogMessage(getGeneralLogInfo(
					this.logTag,
					"connect timeout,failed to upgrade device,ble status error...",
					LogEventType.Upgrade_Message, null, true));
			this.updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, 23);
			disconnectWithStatus(DisconnectStatus.CANCEL);
			return;
		}
		this.disconnectOnTimeout();
		this.handleDisconnect();
	}

	/**
	 * The retry path depends on upgradeStatus. state is reset to FREE first because the connect
	 * methods refuse any other state. The four-argument calls with bleCallback go to the inherited
	 * overloads, so the file is not reloaded and upgradeStatus is kept.
	 */
	@Override
	protected void onReconnect() {
		if (!BleStateManager.getInstance().isBluetoothEnabled()) {
			this.printLogMessage(getGeneralLogInfo(
					this.logTag,
					"no permission to reconnect upgrade device,ble status error...",
					LogEventType.Upgrade_Message, null, true));
			this.updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, 23);
			disconnectWithStatus(DisconnectStatus.CANCEL);
			return;
		}
		// Reconnects by stored address, in state UPGRADING.
		if(DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE == upgradeStatus){
			this.scheduleConnectTimeout();
			this.timeoutValue++;
			String msg = "reconnect upgrade device[" + this.deviceId + "]" + "; count=" + this.timeoutValue;
			this.printLogMessage(getGeneralLogInfo(
					this.logTag,msg,
					LogEventType.Reconnect_Message, null, true));
			// 重置自身信息
			this.state = DeviceState.FREE;
			connectByAddress(deviceId,characteristicQueueCopy,bleCallback, DeviceState.UPGRADING);
		}else if(DeviceUpgradeStatus.CONNECT_DEVICE == upgradeStatus){
			this.scheduleConnectTimeout();
			this.timeoutValue++;
			String msg = "reconnect upgrade device[" + this.deviceId + "]" + "; count=" + this.timeoutValue;
			this.printLogMessage(getGeneralLogInfo(
					this.logTag, msg,
					LogEventType.Reconnect_Message, null, true));
			// 重置自身信息
			this.state = DeviceState.FREE;
			BluetoothDevice device = BleStateManager.getInstance().getRemoteDevice(
					logTag);
			if (null != device) {
				connect(device,characteristicQueueCopy, bleCallback, DeviceState.ENTER_UPGRADE_MODE);
			} else {
				connectByAddress(deviceId, characteristicQueueCopy,
						bleCallback, DeviceState.ENTER_UPGRADE_MODE);
			}
		}else{
			// Any other status cannot be retried and fails with code 24.
			String msg = "failed to reconnect upgrade device,status error=" + this.upgradeStatus;
			this.printLogMessage(getGeneralLogInfo(
					this.logTag,
					msg,
					LogEventType.Upgrade_Message, null, true));
			this.updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, 24);
			disconnectWithStatus(DisconnectStatus.CANCEL);
		}

	}

	/**
	 * True only when Bluetooth is on, the status is one of the two connect phases, and
	 * timeoutValue is at most 4. Because onReconnect increments the count after each check, counts
	 * 0 to 4 allow retries, giving five attempts. At count 5 the check returns false.
	 */
	private boolean shouldReconnect() {
		boolean isBleOpen = BleStateManager.getInstance().isBluetoothEnabled();
		if (!isBleOpen) {
			return false;
		}
		//不是升级模式，不需要再重连
		if(DeviceUpgradeStatus.CONNECT_DEVICE != upgradeStatus && DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE != upgradeStatus){
			return false;
		}
		if (this.timeoutValue > 4) {
			return false;
		}
		return true;
	}

	/**
	 * Removing the pending reconnect task first means at most one is queued, and a retry runs 5000
	 * ms later.
	 */
	final void handleDisconnect() {

		this.handler.removeCallbacks(this.reconnectTask);
		if (this.shouldReconnect()) {
			this.handler.postDelayed(this.reconnectTask, 5000L);
		} else {
			final String abString = this.getFlowName();
			this.printLogMessage(getGeneralLogInfo(
					this.logTag, abString,
					LogEventType.Abnormal_Disconnect,null,true));
			// A disconnect in ENTER_UPGRADE_MODE or UPGRADE_SUCCESS is an expected end. The helper
			// learns of success only here, because handleWriteResponse sets UPGRADE_SUCCESS
			// without calling updateStatus.
			if(DeviceUpgradeStatus.ENTER_UPGRADE_MODE == this.upgradeStatus || DeviceUpgradeStatus.UPGRADE_SUCCESS == this.upgradeStatus){
				if(DeviceUpgradeStatus.UPGRADE_SUCCESS == this.upgradeStatus){
					this.updateStatus(DeviceUpgradeStatus.UPGRADE_SUCCESS, 0);
				}
				this.state= DeviceState.FREE;
				if(null != this.getHelper() && DeviceUpgradeStatus.ENTER_UPGRADE_MODE == this.upgradeStatus){
					this.getHelper().onDeviceEnterUpgradeMode(this.logTag);
				}
				
		    } else{
		    	//是否断开连接是由蓝牙引起，蓝牙已关闭，不需要重连
				int failureCode=24;
		    	if (!BleStateManager.getInstance().isBluetoothEnabled()) {
		    		failureCode=23;
		    		release();
				} else if(this.writeFailed){
					failureCode=25;
				}
		    	this.updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, failureCode);
		    }
			
		}
	}

	

	/**
	 * Expects at least 16 hex characters once spaces are removed. Characters 8–11 hold the command
	 * id: "2711" parses to 10001. Characters 12–15 are the data passed to PacketBuilder.
	 */
	void handleLoginPacket(String command) {
		command = command.replace(" ", "");
		// cmdId 10001: login packet
		int cmdId = Integer.valueOf(command.substring(8, 12), 16);
		String dataHex = command.substring(12, 16);
		List<String> dataArr = new ArrayList<String>();
		if (10001 == cmdId) {
			dataArr = PacketBuilder.buildUpdateModePackets(dataHex);
			// No packets to send means the login cannot be answered, so the link is cancelled.
			if (null == dataArr || 0 == dataArr.size()) {
				this.disconnectWithStatus(DisconnectStatus.CANCEL);
				return;
			}
			// 发送认证指令
			this.sendWechatPackets(dataArr,
					CharacteristicWriteType.UNKNOWN);
			this.waitingForResponse = true;
			String flowName;
			// Advances only when indication is done and the flow is at
			// SET_INDICATE_FOR_CHARACTERISTICS, and the step after that must be
			// WRITE_UPGRADE_MODE_TO_DEVICE. In every other case the response packets are already
			// queued, but the flow stays where it is.
			if (this.characteristicIndicated
					&& measureHandler == ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS) {
				measureHandler = this.nextProtocolStep();
				if (measureHandler == ConnectStep.WRITE_UPGRADE_MODE_TO_DEVICE) {
					handleWorkflowState(measureHandler);
				} else {
					flowName = "failed to write upgrade command,program exception...."
							+ getFlowName();
					this.printLogMessage(getGeneralLogInfo(
							this.logTag, flowName,
							LogEventType.Upgrade_Message, null,false));
					disconnectWithStatus(DisconnectStatus.CANCEL);
				}
			} else {
				   flowName="repeat receive the login packet.....";
				this.printLogMessage(getGeneralLogInfo(
						this.logTag, flowName,
						LogEventType.Upgrade_Message, null,false));
			}

		} else {
			// Any other command id disables the FEC8 characteristic instead of continuing the
			// login.
			String msg = "not login packet,close characteristic.....";
			this.printLogMessage(getGeneralLogInfo(
					this.logTag, msg,
					LogEventType.Upgrade_Message, null,true));
			final List<String> disableUuids = new ArrayList<String>();
			disableUuids.add("FEC8");
			this.disableCharacteristics(this.characteristicQueue, disableUuids);
		}
	}

	@Override
	public void setCallback(DeviceCallback deviceType) {
		this.deviceType = deviceType;
	}



	/**
	 * Removes square brackets from each string and queues it as a response packet on the write
	 * characteristic of PEDOMETER_SERVICE_UUID_WECHAT. A null or empty list sends nothing.
	 */
	private void sendWechatPackets(List<String> datas,
			CharacteristicWriteType format) {
		if(null != datas && datas.size()>0){
			final UUID serviceId=  BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT;
			final UUID characteristicId=BleGattUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID;
			String dataHex ="";
			for(int i=0;i<datas.size();i++){
				dataHex=datas.get(i).toString().replace("[", "").replace("]", "");
				this.queueResponsePacket(dataHex, serviceId, characteristicId, 2,
							PacketProfile.PACKET_RESPONSE_COMMAND, format);
			}
		}
		
	}

	/**
	 * Event logs are reported only for the DFU command steps. The status text is the flow name
	 * with "operating/" and "/command" removed.
	 */
	void handleWriteResponse(byte[] command, UUID uuid) {

		// 升级状态中才上传固件升级相关的日志
		if (measureHandler == ConnectStep.WRITE_START_DFU_COMMAND
				|| measureHandler == ConnectStep.WRITE_IMAGE_SIZE_COMMAND
				|| measureHandler == ConnectStep.WRITE_INIT_DFU_COMMAND
				|| measureHandler == ConnectStep.WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND
				|| measureHandler == ConnectStep.WRITE_VALIDATE_FIRMWARE_COMMAND
				|| measureHandler == ConnectStep.WRITE_ACTIVATE_AND_RESET_COMMAND) {
			final String characterString = UuidFormatter
					.format(uuid);
			final String commandHex = ByteFormatter
					.toHexString(command) + "; status=" + getFlowName().replace("operating/", "").replace("/command", "");
			EventReporter.getInstance().report(
					logTag, LogEventType.Write_Response, true, commandHex,
					characterString);
		}
		// The step after start-DFU must be the image-size command. If frames or imageSize are not
		// ready yet, measureHandler stays at WRITE_IMAGE_SIZE_COMMAND and nothing is sent.
		if (measureHandler == ConnectStep.WRITE_START_DFU_COMMAND) {

			measureHandler = nextProtocolStep();
			if (measureHandler != ConnectStep.WRITE_IMAGE_SIZE_COMMAND) {
				disconnectWithStatus(DisconnectStatus.CANCEL);
				return;
			}
			if (null == firmwareFrames || firmwareFrames.size() <= 0
					|| imageSize <= 0) {
				BleLogger
						.log(
								this,
								"Waiting for hex file processor.....,",
								3);
				return;
			}
			handleWorkflowState(measureHandler);
		} else if (measureHandler == ConnectStep.WRITE_INIT_DFU_COMMAND) {

			// fileDataFinished is cleared here, before the frame transfer starts.
			this.fileDataFinished = false;
			handleWorkflowState(this.nextProtocolStep());
		} else if (measureHandler == ConnectStep.WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND) {
			this.updateStatus(DeviceUpgradeStatus.UPGRADING, 0);
			handleWorkflowState(this.nextProtocolStep());
		} else if (measureHandler == ConnectStep.WRITE_FILE_DATA_TO_DEVICE) {

			// Frames are paced by write responses. Responses 1–5 each trigger the next frame. On
			// response 6, 12 and so on, the next frame goes out only if frameAckPending is already
			// true; otherwise the transfer pauses.
			if (firmwareFrames.size() > 0) {
				this.framesSentSinceCheck += 1;
				// every 6th frame waits for the acknowledgement
				if (this.framesSentSinceCheck > 0) {
					if (this.framesSentSinceCheck % 6 == 0) {
						if (frameAckPending) {
							handleWorkflowState(measureHandler);
						}
						return;
					}
				}
				handleWorkflowState(measureHandler);
			} else {
				// No frames left: timing stops and the flow advances, but the next step runs now
				// only if fileDataFinished is true.
				BleLogger.stopTiming();
				measureHandler = this.nextProtocolStep();
				if (fileDataFinished) {
					handleWorkflowState(measureHandler);
				}
			}
		} else if (measureHandler == ConnectStep.WRITE_ACTIVATE_AND_RESET_COMMAND) {
			// A response whose first byte is not 5 resends opcode 5. A null response, or one
			// starting with 5, advances the flow and marks success.
			if (null != command
					&& 5 != command[0]) {
				String flowName="resend activate and reset command...";
				this.printLogMessage(this.getSupperLogInfo(
						deviceId, flowName,
						LogEventType.Program_Exception, null, true));
				handleWorkflowState(measureHandler);
				return;
			}
			measureHandler = this.nextProtocolStep();
			this.upgradeStatus = DeviceUpgradeStatus.UPGRADE_SUCCESS;
		}

	}

	/**
	 * Writes the command for one step. A null step fails with code -1 and cancels the link, and
	 * any step without a case here cancels it as well.
	 */
	void handleWorkflowState(ConnectStep handler) {

		if (handler == null) {
			final String commandFailString = "failed to handle working flow,program exception....";
			this.printLogMessage(getGeneralLogInfo(this.logTag,
					commandFailString, LogEventType.Upgrade_Message, null,false));
			this.updateStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, -1);
			this.disconnectWithStatus(DisconnectStatus.CANCEL);
			return;
		}
		switch (handler) {
		case SET_INDICATE_FOR_CHARACTERISTICS:
			this.waitingForResponse = false;
			this.characteristicIndicated = false;
			// In upgrade mode with the UPGRADE protocol, a null list enables all characteristics.
			// Otherwise only FEC8 is enabled.
			if (DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE == upgradeStatus
					&& ProtocolType.UPGRADE == protocolType) {
				this.enableCharacteristics(taskQueue, null);
			} else {
				final List<String> dArrsList = new ArrayList<String>();
				dArrsList.add("FEC8");
				this.enableCharacteristics(taskQueue, dArrsList);
			}
			break;

		case WAITING_TO_RECEIVE_DATA:
			BleLogger.log(this, "waiting to receive the measure data ...", 2);
			break;

		case WRITE_UPGRADE_MODE_TO_DEVICE:
			this.updateStatus(DeviceUpgradeStatus.ENTER_UPGRADE_MODE, 0);
			this.waitingForResponse = false;
			// peek leaves the head operation in resultQueue while it is written.
			this.operation = resultQueue.peek();
			this.queueWritePacket(this.operation);
			break;

		case WRITE_START_DFU_COMMAND:

			// Control-point opcode 1, followed by the low byte of firmwareVersion.
			this.sendCommand(new byte[] { 1, (byte) this.firmwareVersion },
					BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID, 2);
			break;

		case WRITE_IMAGE_SIZE_COMMAND:
			 BleLogger.log(this,"upgrade Process >> write image size and check model to device.....",3);
			// Layout is 8 bytes: bytes 0-3 hold imageSize little-endian, bytes 4-7 hold the first
			// four bytes of firmwareModel. For example, 123456 (0x1E240) is written as 40 E2 01
			// 00. A model shorter than four bytes leaves the rest zero.
			byte[] typeBytes = this.firmwareModel.getBytes();
			byte[] bytesOfMessage = new byte[8];
			System.arraycopy(typeBytes, 0, bytesOfMessage, 4, Math.min(4, typeBytes.length));
			ByteBuffer buffer = ByteBuffer.allocate(4);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			// The IntBuffer view shares buffer's backing array, so this put fills buffer.array()
			// in little-endian order.
			buffer.asIntBuffer().put(this.imageSize);
			System.arraycopy(buffer.array(), 0, bytesOfMessage, 0, 4);
			this.sendCommand(bytesOfMessage, BleGattUuids.DEVICE_DFU_PACKET_UUID,
					2);
			break;

		case WRITE_INIT_DFU_COMMAND:

			BleLogger.log(this, "write init data to device.....", 3);
			// Builds 08 06 00. The value 6 becomes 06 00 00 00 in little-endian order, and only
			// its first two bytes are copied after opcode 8.
			byte[] initPacketBytes = new byte[3];
			initPacketBytes[0] = 8;

			ByteBuffer buffer5 = ByteBuffer.allocate(4);
			buffer5.order(ByteOrder.LITTLE_ENDIAN);
			buffer5.asIntBuffer().put(6);
			System.arraycopy(buffer5.array(), 0, initPacketBytes, 1, 2);
			this.sendCommand(initPacketBytes, BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID,
					2);
			break;

		case WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND:
			// Control-point opcode 3 takes the response that moves the status to UPGRADING.
			this.sendCommand(new byte[] { 3 }, BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID,
					2);
			break;
		case WRITE_FILE_DATA_TO_DEVICE:
			BleLogger.startTiming();
			this.frameAckPending = false;
			// For example, with frameCount 100 and 97 frames left, this reports frame 3. The write
			// itself happens later on the handler thread in handleWorkerMessage.
			int frameNumber=frameCount-firmwareFrames.size();
			BleLogger.log(this, "hex file frame count:"+frameCount+"; current frame number:"+frameNumber, 3);
			final Message msg = this.handler.obtainMessage();
			msg.arg1 = 1;
			this.handler.sendMessage(msg);
			if(null != this.getHelper()){
				this.getHelper().onUpgradeProgress(this.logTag,this.imageSize,this.frameCount,frameNumber);
			}
			break;
		case WRITE_VALIDATE_FIRMWARE_COMMAND:
			// Opcode 4 to the control point; the answer to it is not handled in
			// handleWriteResponse.
			this.sendCommand(new byte[] { 4 }, BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID,
					2);
			break;
		case WRITE_ACTIVATE_AND_RESET_COMMAND:
			// Opcode 5; handleWriteResponse checks that the answer starts with 5 and resends this
			// otherwise.
			this.sendCommand(new byte[] { 5 }, BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID,
					2);
			break;

		default:
			this.disconnectWithStatus(DisconnectStatus.CANCEL);
			break;
		}
	}

	@SuppressLint("InlinedApi")
	private void sendCommand(byte[] commandBytes, UUID profileUuid, int writeType) {

		// Serialised on this object. writeType 1 selects WRITE_TYPE_NO_RESPONSE, and any other
		// value selects WRITE_TYPE_DEFAULT.
		synchronized (this) {
			final int writeCommand = 1 == writeType ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
					: BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
			UUID serviceId = null;
			UUID characteristicId = null;
			// The A5 and WeChat-style protocols ignore profileUuid and use the fixed write
			// characteristic. UPGRADE uses the DFU service with the given characteristic. Any
			// other protocol leaves both UUIDs null.
			if (protocolType == ProtocolType.A5
					|| protocolType == ProtocolType.WECHAT_PEDOMETER
					|| protocolType== ProtocolType.WECHAT_CALL_PEDOMETER) {
					serviceId=BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT;
					characteristicId=BleGattUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID;
				
			} else if (protocolType == ProtocolType.UPGRADE) {
				serviceId=BleGattUuids.DEVICE_DFU_SERVICE_UUID;
				characteristicId=profileUuid;
				
			}
			this.queueWritePacket(commandBytes, serviceId,characteristicId,
					writeCommand, PacketProfile.UNKNOWN,
					CharacteristicWriteType.UNKNOWN);

			// If no write is in progress, the next queued operation is dequeued and started.
			if (!this.isWorking() && resultQueue != null && resultQueue.size() > 0) {
				this.operation = resultQueue.remove();
				this.queueWritePacket(this.operation);
			}
		}
	}

	@SuppressLint("NewApi")
	final void disconnectWithStatus(DisconnectStatus status) {
		// Cancels timeouts and pending reconnects and resets the reconnect count. REQUEST stops
		// before disconnectGatt because cancelUpgrade has already called requestDisconnect.
		super.cancelTimeouts();
		super.cancelReconnect();
		// clear the reconnect count
		this.timeoutValue = 0;
		if (DisconnectStatus.REQUEST == status) {
			return;
		}
		this.disconnectGatt(status);
	}

	void updateStatus(DeviceUpgradeStatus status, int failureType) {
		// Failure is final: once UPGRADE_FAILURE is set, later changes are dropped and the helper
		// is not notified again.
		if (DeviceUpgradeStatus.UPGRADE_FAILURE == upgradeStatus) {
			return;
		}
		this.upgradeStatus = status;
		if (null != this.getHelper()) {
			this.getHelper().onUpgradeStatusChange(this,this.logTag, status, failureType);
		}
	}

}
