/*
 * Drives a firmware upgrade over Bluetooth LE as a step machine on top of BaseConnection. connect
 * or connectDevice checks the firmware file, starts parsing it through FirmwareFileLoader and
 * opens the link. UpgradeFileCallback later stores the parsed frames, size and count, and
 * WechatDataCallback passes incoming packets to handleLoginPacket, which writes update-mode
 * packets. handleStep writes the command for currentStep, and handleDfuResponse reacts to each
 * reply and moves on through nextStep. upgradeStatus is shared by all these paths: it decides
 * whether a dropped link is reconnected, and updateUpgradeStatus reports it to the upgrade
 * callback.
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
import com.calrovia.ble.protocol.connection.BleConnection;
import com.calrovia.ble.protocol.callback.ConnectionListener;
import com.calrovia.ble.protocol.worker.BaseConnection;
import com.calrovia.ble.protocol.worker.ConnectStateListener;
import com.calrovia.ble.packet.PacketBuilder;
import com.calrovia.ble.config2.protocol.ConnectStep;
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

@SuppressLint("InlinedApi")
public class DeviceUpgrader extends BaseConnection
{
	

	/**
	 * Phase of the upgrade. Reconnects are allowed only in the two connect phases, and once it is
	 * UPGRADE_FAILURE, updateUpgradeStatus leaves it unchanged.
	 */
	private DeviceUpgradeStatus upgradeStatus;
	
    /**
     * Parsed firmware frames, each a byte array. WRITE_FILE_DATA_TO_DEVICE removes and writes
     * index 0, so the size is the number still to send. It is null until UpgradeFileCallback
     * stores a parse result.
     */
    List frames;
	private FirmwareFileLoader fileParser;
	private File firmwareFile;
	private String firmwareModel;
	private int firmwareType;
	/**
	 * Byte length reported by the parser. It is written little-endian into the image size command,
	 * and the image size step waits until it is above zero.
	 */
	int firmwareSize;
	ProtocolType protocolType;
	
	/**
	 * Set when a login packet arrives. Together with characteristicIndicated it lets
	 * handleLoginPacket advance from SET_INDICATE_FOR_CHARACTERISTICS, and both are cleared each
	 * time that step is handled.
	 */
	boolean loginPacketReceived;
	boolean characteristicIndicated;
	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor hands it to FirmwareFileLoader.
	 */
	private FirmwareFileCallback parseListener=new UpgradeFileCallback(this);
	private ConnectionListener transportCallback=new WechatDataCallback(this);
	
	private ConnectStateListener connectCallback=new UpgradeConnectCallback(this);
	
	/**
	 * Total taken from the parser's sourceLength; the progress code counts sent frames as
	 * frameCount minus the frames left.
	 */
	int frameCount;
	/**
	 * Cleared when the init command is answered. After the last frame, the next step is sent
	 * straight away only while this is still true.
	 */
	boolean initRequired;
	/**
	 * Checked on every sixth frame reply; when it is false, the send loop stops there instead of
	 * writing the next frame.
	 */
	boolean frameAckRequired;
	int framesSent;
	boolean upgradeFlag;
	
 
	/**
	 * Created on each connect around transportCallback, the listener that forwards WeChat packets
	 * to handleLoginPacket.
	 */
	BleConnection packetSender;
	/**
	 * Private copy of the connect queue, kept so that reconnect can start again with the same
	 * entries.
	 */
	private Queue connectQueue;
	/**
	 * Last progress value posted; updateUpgradeProgress only ever raises it.
	 */
	private int progress;
	
	public DeviceUpgrader(Context context,String deviceID,Queue gattQueue,File firmwareFile)
	{
		super(deviceID);
		// initialize gets null as its second argument, and deviceAddress is set to deviceID, the
		// key used in every log and callback.
		super.initialize(deviceID, null, context); deviceAddress=deviceID;
		upgradeStatus=DeviceUpgradeStatus.UNKNOWN;
		reconnectCount=0;
		
		
		gatt=null;
		
		
		// The file is only stored here; it is checked and parsed when connect or connectDevice
		// runs.
		this.firmwareFile=firmwareFile;
		fileParser=new FirmwareFileLoader(parseListener);
		
	}
	
	

	/**
	 * Must be set before the start and image size commands are sent. firmwareType becomes the
	 * second byte of the start command, and the first four bytes of firmwareModel go into the
	 * image size command.
	 */
	public void setFirmwareInfo(int firmwareType,String firmwareModel)
	{
		this.firmwareType=firmwareType;
		this.firmwareModel=firmwareModel;
		
	}
	
	@Override
	public String getDeviceId()
	{
		return this.deviceAddress;
	}
	
	@Override
	public void connect(String address, Queue connectQueue,DeviceState status)
	{
		// Refuses unless deviceState is FREE, so a running session can't be restarted; reconnect
		// sets FREE before connecting again.
		if(DeviceState.FREE!=this.deviceState)
		{
			String errorMessage="no permission to connect again,status error >>"+status+"; currentStatus:"+deviceState;
			printLogMessage(getSupperLogInfo(deviceAddress, errorMessage, LogEventType.Upgrade_Message, null, true));
			return;
		}
		
		// A missing or non-regular file fails with code 2 and disconnects with CANCEL before any
		// link is opened.
		if(this.firmwareFile==null||!this.firmwareFile.exists()||!this.firmwareFile.isFile())
		{
			printLogMessage(getSupperLogInfo(deviceAddress, "failed to upgrade device,file error...", LogEventType.Upgrade_Message, null, true));
			
			updateUpgradeStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,2);
			
			disconnectDevice(DisconnectStatus.CANCEL);
			return;
		}
		
		// The copy is kept for reconnect, while super.connect gets the caller's queue.
		this.connectQueue=new LinkedList(connectQueue);
		// Clearing frames before loading makes the image size step wait for this parse instead of
		// using frames from an earlier run.
		this.frames=null;
		this.fileParser.loadFile(this.firmwareFile,deviceAddress);
		
		this.deviceState =status;
		// ENTER_UPGRADE_MODE maps to CONNECT_DEVICE, and any other requested state maps to
		// CONNECT_UPGRADE_MODE_DEVICE. isReconnectAllowed accepts both values.
		this.upgradeStatus=DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE;
		if(DeviceState.ENTER_UPGRADE_MODE==status)
		{
			this.upgradeStatus=DeviceUpgradeStatus.CONNECT_DEVICE;
		}
		updateUpgradeStatus(this.upgradeStatus,0);
		
		this.macAddress=address;
		this.packetSender=new BleConnection(deviceAddress, transportCallback);
		
		super.connect(address, connectQueue, connectCallback, status);
	}
	
	@Override
	public void connectDevice(BluetoothDevice device, Queue connectQueue, boolean queued,DeviceState status)
	{
		if(DeviceState.FREE!=this.deviceState)
		{
			String errorMessage="no permission to connect device again,status error >>"+status+"; currentStatus:"+deviceState;
			printLogMessage(getSupperLogInfo(deviceAddress, errorMessage, LogEventType.Upgrade_Message, null, true));
			return;
		}
		
		if(this.firmwareFile==null||!this.firmwareFile.exists()||!this.firmwareFile.isFile())
		{
			printLogMessage(getSupperLogInfo(deviceAddress, "failed to upgrade device,file error...", LogEventType.Upgrade_Message, null, true));
			
			updateUpgradeStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,2);
			
			disconnectDevice(DisconnectStatus.CANCEL);
			return;
		}
		
		this.frames=null;
		this.fileParser.loadFile(this.firmwareFile,deviceAddress);
		
		this.deviceState =status;
		this.upgradeStatus=DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE;
		if(DeviceState.ENTER_UPGRADE_MODE==status)
		{
			this.upgradeStatus=DeviceUpgradeStatus.CONNECT_DEVICE;
		}
		updateUpgradeStatus(this.upgradeStatus,0);
		
		this.connectQueue=new LinkedList(connectQueue);
		this.macAddress=device.getAddress();
		this.packetSender=new BleConnection(deviceAddress, transportCallback);
		
		super.connect(device.getAddress(), connectQueue, connectCallback, status);
	}

	
	@Override
	public void disconnect()
	{
		// A disconnect before UPGRADE_SUCCESS reports failure: code 23 while the adapter is off or
		// turning off, and 26 otherwise. Neither replaces an earlier failure.
		if(DeviceUpgradeStatus.UPGRADE_SUCCESS!=upgradeStatus)
		{
			String report="";
			if(LsBleManager.currentBluetoothState==BluetoothAdapter.STATE_OFF||
					LsBleManager.currentBluetoothState==BluetoothAdapter.STATE_TURNING_OFF)
			{
				report="cancel device upgrade process by bluetooth off...";
				this.updateUpgradeStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, 23);
			}
			else
			{
				report="cancel device upgrade process by user...";
				this.updateUpgradeStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, 26);
			}
			
			printLogMessage(getGeneralLogInfo(deviceAddress, report,LogEventType.Upgrade_Message, null, true));
		}
		
		this.releaseResources();
		
		super.stopTimers();
		// REQUEST closes the link and skips notifyDisconnect.
		this.disconnectDevice(DisconnectStatus.REQUEST);
	}

	@Override
	@SuppressLint("NewApi") 
	public void releaseResources()
	{
		super.releaseResources();
		if(fileParser!=null)
		{
			fileParser.cancel();
			fileParser=null;
		}
	}
	
	@Override
	public int getReconnectCount()
	{
		return reconnectCount;
	}
	
	@Override
	public DeviceUpgradeStatus getUpgradeStatus()
	{
		return this.upgradeStatus;
	}
	
	
	/**
	 * The first UPGRADE_FAILURE is final, and later calls, including success, are ignored, so the
	 * first error code is the one reported. Example: a file error reports code 2, and a later
	 * disconnect does not report 26.
	 */
	void updateUpgradeStatus(DeviceUpgradeStatus status,int errorCode)
	{
		if(DeviceUpgradeStatus.UPGRADE_FAILURE==this.upgradeStatus)
		{
			return;
		}
		
		this.upgradeStatus=status;
		if(this.getUpgradeCallback()!=null)
		{
			this.getUpgradeCallback().onUpgradeStatusChanged(this, deviceAddress, upgradeStatus, errorCode);
		}
	}
	
	@SuppressLint("NewApi") 
	void disconnectDevice(DisconnectStatus disconnectFlag)
	{
		super.disconnectGatt();
		super.stopTimers();
		this.reconnectCount=0;
		if(DisconnectStatus.REQUEST!=disconnectFlag)
		{
			this.notifyDisconnect(disconnectFlag);
		}
		
	}
	
	/**
	 * A retry needs Bluetooth on, a status in one of the two connect phases and reconnectCount of
	 * at most 4. reconnect adds one per attempt, so counts 0 to 4 allow five tries in a row and
	 * the sixth drop is final.
	 */
	private boolean isReconnectAllowed()
	{
		if(!BleStateManager.getInstance().isBluetoothEnabled())
		{
			return false;
		}
		if((DeviceUpgradeStatus.CONNECT_DEVICE!=this.upgradeStatus)&&(DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE!=this.upgradeStatus))
		{
			return false;
		}
		
		if(this.reconnectCount>4)
		{
			return false;
		}
		return true;
	}
	
	
	
	/**
	 * Reacts to a reply for the command of currentStep. Most branches advance with nextStep and
	 * send the next command, so each write goes out only after the previous one is answered.
	 */
	void handleDfuResponse(byte[] value,UUID uuid)
	{
		
		if(currentStep==ConnectStep.WRITE_START_DFU_COMMAND)
		{
			this.currentStep=this.nextStep();
			if(currentStep==ConnectStep.WRITE_IMAGE_SIZE_COMMAND)
			{
				// If the parse has not finished, currentStep stays at image size and
				// UpgradeFileCallback sends it once frames arrive. Any step other than image size
				// here cancels the session.
				if(this.frames!=null&&this.frames.size()>0&&this.firmwareSize>0)
				{
					this.handleStep(currentStep);
				}
				else
				{
					BleLogger.log(this,"Waiting for hex file processor.....,",3);
				}
			
			}
			else
			{
				this.disconnectDevice(DisconnectStatus.CANCEL);
			}
		}
		else if(currentStep==ConnectStep.WRITE_INIT_DFU_COMMAND)
		{
			this.initRequired=false;
			this.handleStep(this.nextStep());
		}
		else if(currentStep==ConnectStep.WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND)
		{
			this.updateUpgradeStatus(DeviceUpgradeStatus.UPGRADING,0);
			this.handleStep(this.nextStep());
		}
		else if(currentStep==ConnectStep.WRITE_FILE_DATA_TO_DEVICE)
		{
			// Each frame reply sends the next frame until the list is empty.
			if(this.frames.size()>0)
			{
				this.framesSent++;
				
				// every sixth frame waits for an acknowledgement before sending on
				if((framesSent>0)&&(framesSent % 6==0))
				{
					// At a multiple of 6 with frameAckRequired false, nothing is sent here.
					// Example: replies 1 to 5 each send on, while reply 6 sends only if the flag
					// is set.
					if(this.frameAckRequired)
					{
						this.handleStep(currentStep);
					}
				}
				else
				{
					this.handleStep(currentStep);
				}
			}
			else
			{
				// After the last frame the step moves on, but its command is sent here only while
				// initRequired is still true.
				BleLogger.stopTiming();
				this.currentStep=this.nextStep();
				if(this.initRequired)
				{
					this.handleStep(this.currentStep);
				}
			}
		}
		else if(currentStep==ConnectStep.WRITE_ACTIVATE_AND_RESET_COMMAND)
		{
			// A reply whose first byte is not 5 resends activate and reset; a null reply counts as
			// accepted.
			if((value!=null)&&(5!=value[0]))
			{
				printLogMessage(getSupperLogInfo(this.deviceAddress, "resend activate and reset command...", LogEventType.Program_Exception,null, true));
				this.handleStep(this.currentStep);
				return;
			}
			this.currentStep=this.nextStep();
			// Success is stored directly without a callback; handleDisconnect reports it once the
			// link drops.
			this.upgradeStatus=DeviceUpgradeStatus.UPGRADE_SUCCESS;
		}
	}
	
	/**
	 * Each entry must be a String of hex text with brackets stripped first, so [0A0B] becomes the
	 * bytes 0A 0B. All entries go to the WeChat write characteristic with write type 2 as response
	 * commands.
	 */
	private void writeCommandList(List commands,CharacteristicWriteType writeType)
	{
		if((commands!=null)&&(commands.size()>0))
		{
			UUID serviceUUID=BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT;
			UUID characteristicUUID=BleGattUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID;
			int currentwriteType=2;
			for(int i=0;i<commands.size();i++)
			{
				String command=((String)commands.get(i)).toString().replace("[", "").replace("]", "");
			
				this.writeOrQueue(ByteFormatter.hexToBytes(command), serviceUUID, characteristicUUID, currentwriteType, PacketProfile.PACKET_RESPONSE_COMMAND,writeType);
			}
		}
	}
	
	/**
	 * Spaces are removed, then hex characters 8 to 11 give the command ID and 12 to 15 the mac
	 * fragment, so the packet needs at least 16 characters. Example: 2711 at characters 8 to 11
	 * parses to 10001.
	 */
	void handleLoginPacket(String data)
	{
		
		String packet=data.replace(" ", "");
        int commandID=Integer.valueOf(packet.substring(8, 12),16);
        String mac=packet.substring(12, 16);
        
        List commands=new ArrayList();
        
        if(10001==commandID)//login packet;
        {
        	commands=PacketBuilder.buildUpdateModePackets(mac);
        	// With no update-mode packets there is nothing to send, so the session is cancelled.
        	if((commands==null)||(commands.size()==0))
        	{
        		this.disconnectDevice(DisconnectStatus.CANCEL);
        		return;
        	}
        	
    		this.writeCommandList(commands, CharacteristicWriteType.UNKNOWN);
    		
    		this.loginPacketReceived=true;
    		// The step advances only when characteristicIndicated is already true and the machine
    		// is still at SET_INDICATE_FOR_CHARACTERISTICS; otherwise a repeat is logged.
    		if(this.characteristicIndicated&&currentStep==ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS)
    		{
    			this.currentStep=this.nextStep();
    			if(this.currentStep==ConnectStep.WRITE_UPGRADE_MODE_TO_DEVICE)
    			{
    				this.handleStep(currentStep);
    			}
    			else
    			{
    				String message="failed to write upgrade command,program exception....";
    				message=message+this.getSessionInfo();
    				printLogMessage(getGeneralLogInfo(this.deviceAddress, message, LogEventType.Upgrade_Message, null, false));
    				this.disconnectDevice(DisconnectStatus.CANCEL);
    			}
    		}
    		else
    		{
    			printLogMessage(getGeneralLogInfo(this.deviceAddress, "repeat receive the login packet.....", LogEventType.Upgrade_Message, null, false));
    		}
        }
        else
        {
        	// For any other command ID, characteristics are disabled, with the single entry FEC8
        	// and the enabled-characteristic queue.
        	printLogMessage(getGeneralLogInfo(this.deviceAddress, "not login packet,close characteristic.....", LogEventType.Upgrade_Message, null, true));
			
			commands.add("FEC8");
			Queue writeType=gattServiceInfo.getEnableCharacteristics();
        	this.disableCharacteristics(commands, writeType);
        }
	}
	
 
	/**
	 * Picks the GATT target from protocolType. The WeChat-style types replace the given
	 * characteristic with the WeChat write characteristic, UPGRADE keeps it under the DFU service,
	 * and any other type leaves both UUIDs null. writeType 1 means no response, and any other
	 * value means the default write. Synchronized, so two calls on this object don't interleave
	 * their queue and send.
	 */
	@SuppressLint("InlinedApi") 
	private synchronized void writeDfuPacket(byte[] content,UUID characteristicUUID,int writeType)
	{
		
		int type=BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
		if(1==writeType)
		{
			type=BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
		}
		UUID serviceUUID=null;
		if((protocolType==ProtocolType.A5)||(protocolType==ProtocolType.WECHAT_PEDOMETER)||(protocolType==ProtocolType.WECHAT_CALL_PEDOMETER))
		{
			serviceUUID=BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT;
			characteristicUUID=BleGattUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID;
		}
		else if(protocolType==ProtocolType.UPGRADE)
		{
			serviceUUID=BleGattUuids.DEVICE_DFU_SERVICE_UUID;
			
		}
		else
		{
			characteristicUUID=null;
		}
		writeOrQueue(content, serviceUUID, characteristicUUID,type, PacketProfile.UNKNOWN,CharacteristicWriteType.UNKNOWN);
		sendNext();
	}
	
	/**
	 * Sends the command for the given step without changing currentStep, so callers advance it
	 * first. A null step reports failure -1 and cancels.
	 */
	void handleStep(ConnectStep currentStep)
	{
		if(currentStep==null)
		{
			String message="failed to handle working flow,program exception....";
			printLogMessage(getGeneralLogInfo(this.deviceAddress, message, LogEventType.Upgrade_Message, null, false));
			
			this.updateUpgradeStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,-1);
			this.disconnectDevice(DisconnectStatus.CANCEL);
			return;
		}
		
		switch (currentStep)
		{
			case SET_INDICATE_FOR_CHARACTERISTICS:
			{
		    	loginPacketReceived=false;
				characteristicIndicated=false;
				// When already in upgrade mode on the UPGRADE protocol, characteristics are
				// enabled with no command list; otherwise the list holds FEC8.
				if((DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE==this.upgradeStatus)&&(ProtocolType.UPGRADE==this.protocolType))
				{
					this.enableCharacteristics(null, gattServiceInfo.getEnableCharacteristics());
				}
				else
				{
					List commands=new ArrayList();
					commands.add("FEC8");
					Queue writeType=gattServiceInfo.getEnableCharacteristics();
		        	this.enableCharacteristics(commands, writeType);
				}
			}
				break;
			case WRITE_UPGRADE_MODE_TO_DEVICE:
			{
				this.updateUpgradeStatus(DeviceUpgradeStatus.ENTER_UPGRADE_MODE,0);
				this.loginPacketReceived=false;
				
				// sendNext moves on with writes handed to writeOrQueue, such as the update-mode
				// packets from handleLoginPacket.
				this.sendNext();
			}
				break;
			case WRITE_START_DFU_COMMAND:
			{
				byte bits[]=new byte[2];
				// Start command: 01 followed by the low byte of firmwareType, so type 4 gives 01
				// 04.
				bits[0]=(byte)0x01;
				bits[1]=(byte)this.firmwareType;
				writeDfuPacket(bits, BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID,2);
				
			}
				break;
			case WRITE_IMAGE_SIZE_COMMAND:
			{
				String report="upgrade Process >> write image size and check model to device.....";
				BleLogger.log(this,report,3);
				
				// Bytes 0 to 3 hold firmwareSize little-endian and bytes 4 to 7 hold the first
				// four bytes of the model in the platform charset. Example: size 70000 (0x11170)
				// gives 70 11 01 00. A model shorter than four bytes makes arraycopy throw.
				byte[] model=this.firmwareModel.getBytes();
				byte bits[]=new byte[8];
				System.arraycopy(model, 0, bits, 4, 4);
                
				ByteBuffer bb = ByteBuffer.allocate(4);
	            bb.order(ByteOrder.LITTLE_ENDIAN);  
                bb.asIntBuffer().put(this.firmwareSize);
                System.arraycopy(bb.array(), 0, bits, 0, 4);
				
				this.writeDfuPacket(bits, BleGattUuids.DEVICE_DFU_PACKET_UUID,2);
				
			}
				break;
			case WRITE_INIT_DFU_COMMAND:
			{
				BleLogger.log(this,"write init data to device.....", 3);
				// Bytes are 08 followed by the low two bytes of 6 little-endian, giving 08 06 00.
				byte bits[]=new byte[3];
				bits[0]=(byte)0x08;
				
				int number=6;
				ByteBuffer bb = ByteBuffer.allocate(4);
	            bb.order(ByteOrder.LITTLE_ENDIAN);  
                bb.asIntBuffer().put(number);
                System.arraycopy(bb.array(), 0, bits, 1, 2);
	
				
				this.writeDfuPacket(bits, BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID,2);
				
			}
				break;
			case WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND:
			{
				// The single-byte control commands are 03 for receive image, 04 for validate and
				// 05 for activate and reset.
				byte bits[]=new byte[1];
				bits[0]=(byte)0x03;
				this.writeDfuPacket(bits, BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID,2);
			}
				break;
			case WRITE_VALIDATE_FIRMWARE_COMMAND:
			{
				byte bits[]=new byte[1];
				bits[0]=(byte)0x04;
				this.writeDfuPacket(bits, BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID,2);
			}
				break;
			case WRITE_ACTIVATE_AND_RESET_COMMAND:
			{
				byte bits[]=new byte[1];
				bits[0]=(byte)0x05;
				this.writeDfuPacket(bits, BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID,2);
			}
				break;
			case WRITE_FILE_DATA_TO_DEVICE:
			{
				BleLogger.startTiming();
				this.frameAckRequired=false;
				int count=this.frameCount;
				// Frames already sent are frameCount minus the frames left; for example, 100 total
				// with 40 left gives 60.
				int sent=count-this.frames.size();
				
				String report="hex file frame count:"+ count+"; current frame number:"+sent;
				BleLogger.log(this,report, 3);
				
				this.updateUpgradeProgress(firmwareSize,count,sent);
				// Frames go to the DFU packet characteristic without response, and removing index
				// 0 keeps them in file order.
				this.writeDfuPacket((byte[])this.frames.remove(0), BleGattUuids.DEVICE_DFU_PACKET_UUID,1);
			}
				break;
			case WAITING_TO_RECEIVE_DATA:
				BleLogger.log(this,"waiting to receive the measure data ...", 2);
				
				break;
			// Any step without a case cancels the link without reporting a failure status.
			default:
				this.disconnectDevice(DisconnectStatus.CANCEL);
				break;
		}
		
		
		
	}
	
	
    private void updateUpgradeProgress(int size,int count,int number)
    {
    	// Posts only when ProgressCalculator returns a higher value than last time, so repeated or
    	// lower values are dropped. arg1 3 makes handleMessage route the value to
    	// onProgressChanged.
    	int newProgress=ProgressCalculator.calculate(count, number);
    	if(progress!=newProgress&&progress<newProgress)
		{
    		progress=newProgress;
			Message message=handler.obtainMessage();
			message.arg1=3;
			message.arg2=progress;
			handler.sendMessage(message);
		}
    }
	
	final void handleDisconnect()
    {
    	// Any pending reconnect is removed first, so at most one is queued; if a retry is allowed,
    	// reconnect runs after 5 seconds.
    	handler.removeCallbacks(reconnectTask);
    	if(this.isReconnectAllowed())
    	{
	    	int reconnectInterval=5*1000;
	    	handler.postDelayed(reconnectTask, reconnectInterval);
    	}
    	else
    	{
    		String currentStep=this.getSessionInfo();
			printLogMessage(getGeneralLogInfo(this.deviceAddress,currentStep, LogEventType.Abnormal_Disconnect, null, true));
			
			
			// A drop after entering upgrade mode or after success is not a failure. deviceState
			// returns to FREE, success is reported now, and entering upgrade mode calls
			// onEnterUpgradeMode.
			boolean enterUpgradeMode=(DeviceUpgradeStatus.ENTER_UPGRADE_MODE==this.upgradeStatus);
			boolean upgradeSuccess=(DeviceUpgradeStatus.UPGRADE_SUCCESS==this.upgradeStatus);
			if(enterUpgradeMode||upgradeSuccess)
			{
				if(upgradeSuccess)
				{
					this.updateUpgradeStatus(DeviceUpgradeStatus.UPGRADE_SUCCESS,0);
				}
				
				this.deviceState =DeviceState.FREE;
				if(this.getUpgradeCallback()!=null)
				{
					if(DeviceUpgradeStatus.ENTER_UPGRADE_MODE==this.upgradeStatus)
					{
						this.getUpgradeCallback().onEnterUpgradeMode(deviceAddress);
					}
				}
				
				return;
			}
			
    		// Other drops fail with code 24, or with code 23 and released resources when Bluetooth
    		// is off.
    		int errorCode=24;
    		if(!BleStateManager.getInstance().isBluetoothEnabled())
			{
				errorCode=23;
				
				this.releaseResources();
				
			}
    		
    		this.updateUpgradeStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,errorCode);
    	}
    }
	@Override
    protected void handleMessage(Message message)
    {
		// Only progress messages (arg1 3) are forwarded, and nothing is done without an upgrade
		// callback.
		if ((null == message) || (getUpgradeCallback() == null)) {
			return;
		}
		if (3== message.arg1) {
			getUpgradeCallback().onProgressChanged(deviceAddress, message.arg2);
			return;
		}
    }

	@Override
	protected void reconnect()
	{
		// Bluetooth off fails with 23. Otherwise the old GATT is closed, the count rises and the
		// inherited four-argument connect runs with the saved queue, so this class's file checks
		// and reparse are not repeated.
		if(!BleStateManager.getInstance().isBluetoothEnabled())
		{
			String message="no permission to reconnect upgrade device,ble status error...";
			printLogMessage(getGeneralLogInfo(this.deviceAddress, message, LogEventType.Upgrade_Message, null, true));
			
			this.updateUpgradeStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,23);
			
			this.disconnectDevice(DisconnectStatus.CANCEL);
			return;
		}
		
		
		// CONNECT_UPGRADE_MODE_DEVICE reconnects as UPGRADING and CONNECT_DEVICE as
		// ENTER_UPGRADE_MODE, with deviceState set to FREE first.
		if(DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE==this.upgradeStatus)
		{
			this.closeGatt();
			reconnectCount++;
			String message="reconnect upgrade device["+macAddress+"]"+"; count="+reconnectCount;
			printLogMessage(getGeneralLogInfo(this.deviceAddress, message, LogEventType.Reconnect_Message, null, true));

			this.deviceState =DeviceState.FREE;
			connect(macAddress,connectQueue,connectCallback,DeviceState.UPGRADING);
		}
		else if(DeviceUpgradeStatus.CONNECT_DEVICE==this.upgradeStatus)
		{
			this.closeGatt();
			reconnectCount++;
			String message="reconnect upgrade device["+macAddress+"]"+"; count="+reconnectCount;
			printLogMessage(getGeneralLogInfo(this.deviceAddress, message, LogEventType.Reconnect_Message, null, true));

			this.deviceState =DeviceState.FREE;
			connect(macAddress,connectQueue,connectCallback,DeviceState.ENTER_UPGRADE_MODE);
		}
		else
		{
			String errorMessage="failed to reconnect upgrade device,status error="+this.upgradeStatus;
			printLogMessage(getGeneralLogInfo(this.deviceAddress, errorMessage, LogEventType.Upgrade_Message, null, true));
			
			this.updateUpgradeStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,24);
			
			this.disconnectDevice(DisconnectStatus.CANCEL);
		}
		
	}

	@Override
	protected void handleConnectTimeout()
	{
		// With Bluetooth on, a timeout is treated like a drop, and handleDisconnect decides
		// between a retry and failure.
		this.stopTimers();
		
		if(!BleStateManager.getInstance().isBluetoothEnabled())
		{
			String message="connect timeout,failed to upgrade device,ble status error...";
			printLogMessage(getGeneralLogInfo(this.deviceAddress, message, LogEventType.Upgrade_Message, null, true));
			
			this.updateUpgradeStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,23);
			this.disconnectDevice(DisconnectStatus.CANCEL);
			return;
		}
		
		
		this.closeGatt();
		this.handleDisconnect();
		
	}

	@Override
	protected boolean handleReceivedData(UUID characteristicUUID, int type,byte[] data)
	{
		
		// Returns false for a type-1 value on the DFU packet characteristic and for a
		// control-point value whose first byte is 0x11. It returns true otherwise, including for a
		// null UUID or empty data, where the first byte counts as 0.
		if(characteristicUUID==null)
		{
			return true;
		}
		int errorCode=0;
		if(data != null && data.length >= 1)
		{
			errorCode=ByteFormatter.toUnsigned(data[0]);
		}
		if(BleGattUuids.DEVICE_DFU_PACKET_UUID.equals(characteristicUUID)&&type==1)
		{
			return false;
		}
		
		if(BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID.equals(characteristicUUID))
		{
			if(0x11==errorCode)
			{
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	protected String getStatusText()
	{	
		// Only DFU command steps give text: the session info with operating/ and /command removed,
		// so operating/x/command becomes x. Other steps return null.
		if(!(currentStep==ConnectStep.WRITE_START_DFU_COMMAND
				||currentStep==ConnectStep.WRITE_IMAGE_SIZE_COMMAND
				||currentStep==ConnectStep.WRITE_INIT_DFU_COMMAND
				||currentStep==ConnectStep.WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND
				||currentStep==ConnectStep.WRITE_VALIDATE_FIRMWARE_COMMAND
				||currentStep==ConnectStep.WRITE_ACTIVATE_AND_RESET_COMMAND))
		{
			return null;
		}
		String operation=this.getSessionInfo();
		operation=operation.replace("operating/", "").replace("/command", "");
		return operation;
	}

	/**
	 * Push messages and the read, write and indicate timeout hooks are left empty, so they change
	 * no upgrade state.
	 */
	@Override
	public void onPushMessage(BasePushMessage message)
	{
		
	}
	@Override
	protected void onReadCharacterTimeout(GattMessage message) {
		
	}
	@Override
	protected void onWriteTimeout(GattMessage message) {
		
	}
	@Override
	protected void onIndicateTimeout(GattMessage message) {
		
	}
}
