/*
 * Runs one connection session for a blood-pressure device on top of BaseConnection. connect()
 * checks that the session is FREE, that the address is valid and that a queue is present, then
 * hands the step queue and a BmpDeviceCallback to the base class. The callback comes back through
 * handleWorkflowStep for whatever steps the queue supplies. Outgoing pushes and the time write
 * both go through writeOrQueue followed by sendNext. Connect timeouts free the session and post
 * reconnectTask, and reconnect() builds a new data-sync queue unless checkReconnectLimit says to
 * stop.
 */
package com.calrovia.ble.connection.session;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Message;

import com.calrovia.ble.bean.CurrentTime;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.state.BleStateManager;
import com.calrovia.ble.gatt.info.GattMessage;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.push.setting.BasePushMessage;
import com.calrovia.ble.core.scan.ScanManager;
import com.calrovia.ble.device.BloodPressureUuids;
import com.calrovia.ble.device.CurrentTimeUuids;
import com.calrovia.ble.config2.GattUuids;
import com.calrovia.ble.protocol.worker.BaseConnection;
import com.calrovia.ble.protocol.worker.ConnectStateListener;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.sleep.UuidFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Session for a device whose measurements come from BmpUuids services. It drives a workflow of
 * ConnectStep values: each step starts one GATT operation, and the callback moves on to
 * nextStep() when that operation completes.
 */
@SuppressLint({"DefaultLocale","InlinedApi"})
public class BmpDeviceSession extends BaseConnection
{
	// A measurement-interval request is served as a read of one short-form UUID and reported to
	// the push callback at once. Every other push type is written to the custom service at the
	// characteristic that getUuidForProfile picks.
	@Override
	public void onPushMessage(BasePushMessage pushMessage) {
		if(pushMessage == null){
			printLogMessage(getGeneralLogInfo(macAddress, "failed to send push message,is null",LogEventType.Warning_Message,null,true));
			return;
		}
		PacketProfile pushType = pushMessage.getPushType();
		if(PacketProfile.BMP_READ_MEASUREMENT_INTERVAL == pushType){
			List characteristics = new ArrayList();
			characteristics.add("8A01");
			this.readCharacteristics(characteristics);
			getPushCallback().onPacketProfileChanged(this.macAddress, pushType);
		}else{
			UUID serviceUUID = BloodPressureUuids.BMPCustomService;
			// A profile with no mapping gives a null UUID here, and that null is passed to
			// writeOrQueue unchanged.
			UUID characteristicUUID = getUuidForProfile(pushType);
			int chracterType=2;
			CharacteristicWriteType writeType = CharacteristicWriteType.UNKNOWN;
			this.writeOrQueue(pushMessage.getPushData(), serviceUUID,characteristicUUID, chracterType, pushType,writeType);
			this.sendNext();
		}
	}
	// Maps each of the four writable push profiles to its custom-service characteristic; any other
	// profile, BMP_READ_MEASUREMENT_INTERVAL included, gives null.
	private UUID getUuidForProfile(PacketProfile pushType){
		UUID result = null;
		if(PacketProfile.BMP_PUSH_MEASUREMENT_DELETE == pushType)return BloodPressureUuids.BMPMeasurementDelete;
		if(PacketProfile.BMP_PUSH_MEASUREMENT_LATEST == pushType)return BloodPressureUuids.BMPMeasurementGetLatest;
		if(PacketProfile.BMP_PUSH_MEASUREMENT_TIME_INTERVAL == pushType)return BloodPressureUuids.BMPMeasurementTimeInterval;
		if(PacketProfile.BMP_PUSH_CLOSE_CONNECTION == pushType)return BloodPressureUuids.BMPCloseBTConnection;
		return result;
	}
	// The last battery level the callback read; it starts at 0 and is copied into every parsed
	// measurement.
	int battery;
    // Created together with the session, so every connect() passes the same listener to the base
    // class.
    private ConnectStateListener callback = new BmpDeviceCallback(this);
    public BmpDeviceSession(String macAddress,LsDeviceInfo deviceInfo,Context context)
    {
    	super(macAddress);
    	super.initialize(macAddress, deviceInfo, context);
    	// Reconnect counting and workflow state start empty; the step queue comes from connect().
    	this.reconnectCount=0;
    	this.stepQueue= null;
        this.currentItem = null;
    }
	@Override
	public DeviceConnectState getConnectState() {
		return connectState;
	}
	@Override
	public void setEventCallback(BleEventCallback listener) {
		this.eventCallback=listener;
	}
    @Override
	public void connect(String macAddress, Queue workQueue, DeviceState state) {
    	// Connecting needs a FREE session, a well-formed MAC address and a non-null queue; a
    	// failed check is only logged, and no callback is called.
    	if(DeviceState.FREE != this.deviceState || !BluetoothAdapter.checkBluetoothAddress(macAddress)||workQueue==null){
    		String errorMessage = null;
    		if(DeviceState.FREE != this.deviceState){
    			errorMessage="failed to send connect device request,status error="+this.deviceState;
    		}else{
    			errorMessage="failed to send connect device request with address="+macAddress;
    		}
    		printLogMessage(getGeneralLogInfo(this.deviceInfo.getMacAddress(),errorMessage,LogEventType.Warning_Message,null,false));
			return;
		}
    	// Per-connection state is cleared, so a new connection does not keep the previous command
    	// or enabled flag.
    	this.protocolCommand=null;
    	this.characteristicsEnabled = false;
		super.connect(macAddress, workQueue, this.callback, state);
	}
	@Override
	public void connectDevice(BluetoothDevice device, Queue workQueue,boolean manaul, DeviceState state)
	{
	}
	@Override
	public void disconnect() {
		// Scanning and timers are stopped first, then GATT is disconnected and closed; with
		// REQUEST, disconnectWithStatus sends no notifyDisconnect.
		ScanManager.getInstance().stopScan(macAddress);
		super.stopTimers();
		disconnectGatt();
		super.closeGatt();
		disconnectWithStatus(DisconnectStatus.REQUEST);
	}
	@Override
	public String getDeviceId() {
		return this.macAddress;
	}

	@Override
	public int getReconnectCount() {
		return this.reconnectCount;
	}
	@Override
	public DeviceUpgradeStatus getUpgradeStatus() {
		return null;
	}
	void handleConnectState(DeviceConnectState state){
		// The state is stored even when the report below is suppressed, so getConnectState() still
		// returns it.
		setConnectState(state);
		// a failed connect while syncing is not reported to the listener
		if((DeviceConnectState.CONNECTED_FAILED == state||DeviceConnectState.DISCONNECTED == state)&&this.deviceState == DeviceState.SYNCING 
				&&(currentStep == ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS||currentStep == ConnectStep.CONNECT_DEVICE)){
			return;
		}
		// Only success, disconnect and failure reach the listener; other states are stored but not
		// reported.
		if(DeviceConnectState.CONNECTED_SUCCESS == state||DeviceConnectState.DISCONNECTED == state|| DeviceConnectState.CONNECTED_FAILED ==state){
			if(this.getEventCallback()!=null)
				getEventCallback().onDeviceConnectStateChanged(getDeviceId(),state,this);
		}
	}
	@SuppressLint("NewApi")
	void disconnectWithStatus(DisconnectStatus status)
    {
		super.stopTimers();
        // Any status other than REQUEST, such as CANCEL from an unhandled workflow step, is
        // reported through notifyDisconnect.
        if(DisconnectStatus.REQUEST != status){
        	 notifyDisconnect(status);
        }
    }
	@SuppressLint("InlinedApi")
	private void sendCurrentTime(byte[] data, PacketProfile packetProfile, CharacteristicWriteType writeType){
		UUID serviceUUID = null;
		UUID characteristicuuid = null;
		serviceUUID = CurrentTimeUuids.SERVICE;
		characteristicuuid = CurrentTimeUuids.CURRENT_TIME;
		// The write type value 2 is the same one onPushMessage uses.
		this.writeOrQueue(data, serviceUUID, characteristicuuid, 2, packetProfile,writeType);
		this.sendNext();
	}
	// Starts the operation for one step and returns; BmpDeviceCallback calls back here with
	// nextStep() when that operation completes. A read step whose read returns false, or a time
	// sync with no Current Time characteristic, is skipped by recursing into the next step, so
	// several steps can be handled in one call.
	void handleWorkflowStep(ConnectStep workFlowStep)
    {
        if(workFlowStep == null)return;
        switch(workFlowStep)
        {
        case READ_DEVICE_INFO://读取设备基本信息
        	 // A false return is treated as nothing to wait for, so the next step is handled at
        	 // once.
        	 if (!this.readCharacteristics(GattUuids.READ_DEVICE_INFO_CHARACTERISTIC)){
                 handleWorkflowStep(nextStep());
             }
        	 break;
        case READ_FEATURE_INFO://读取血压特征值
        	List characteristics = new ArrayList();
        	characteristics.add("2A49");
        	if(!this.readCharacteristics(characteristics)){
        		handleWorkflowStep(nextStep());
        	}
        	break;
        case READ_BATTERY_INFO:
        	List batteryInfo = new ArrayList();
        	batteryInfo.add("2A19");
        	if(!this.readCharacteristics(batteryInfo)){
        		handleWorkflowStep(nextStep());
        	}
        	break;
        case SYNCING_DEVICE_TIME://同步血压仪时间
            if(hasCurrentTimeCharacteristic())
            {
                byte[] commandData = CurrentTime.getCurrentTime();
                // The callback treats the next onDataReceived during this step as the write
                // completing.
                sendCurrentTime(commandData,PacketProfile.UNKNOWN,CharacteristicWriteType.UNKNOWN);
            } else
            {
                handleWorkflowStep(nextStep());
            }
            break;
        case SET_INDICATE_FOR_CHARACTERISTICS://启用特征指示通道。
        	// The flag stays false until the callback sees ENABLE_DONE.
        	characteristicsEnabled = false;
        	// getFeatureCharacteristics can return null; that value and the full enable list are
        	// both passed to enableCharacteristics.
        	List list = getFeatureCharacteristics();
        	enableCharacteristics(list, gattServiceInfo.getEnableCharacteristics());
        	break;
        // No further step is started here; measurements arrive through the callback's
        // onNotifyData.
        case WAITING_FOR_DISCONNECT://业务循环结束.等待设备发送数据.
        	BleLogger.log(this, "waiting to receive the measure data ...", 2);
            break;
        // CONNECT_DEVICE has no operation here, so reaching it, or any unlisted step, ends the
        // session with CANCEL, which notifyDisconnect reports.
        case CONNECT_DEVICE:// 连接设备
        default:
        	BleLogger.log(this, "Error,failed to handle next working flow..."+getSessionInfo(), 3);
        	disconnectWithStatus(DisconnectStatus.CANCEL);
    		break;
        }
    }
	@Override
	protected void handleMessage(Message msg) {
		
	}
	@Override
	protected void reconnect() {
		// message is reused below for the reconnect log.
		String message = "failed to reconnect device,bluetooth status error..";
 		//check bluetooth status.
        if(!BleStateManager.getInstance().isBluetoothEnabled()){   
            printLogMessage(getSupperLogInfo(macAddress,message,LogEventType.Reconnect_Message,null,false));
            return;
        }
        int maxCount = 3;
		int maxWaitTime = 2;
        boolean isReconnectLimit  = this.checkReconnectLimit(maxCount, maxWaitTime);
		// When the limit is reached, the session disconnects and hands the device back through
		// onProtocolBound instead of reconnecting, as the callback does after an unrequested
		// disconnect.
		if(!isReconnectLimit){
			
			String errorMessage = "resume scan device["+this.macAddress+"] ;lastCacheTime:"+getLastCacheTime();
			 printLogMessage(getGeneralLogInfo(macAddress,errorMessage,LogEventType.Cancel_Reconnect,null,true));
			 this.disconnectWithStatus(DisconnectStatus.REQUEST);
			 this.disconnectGatt();
			 this.getEventCallback().onProtocolBound( deviceInfo, this);
             return;
        }
       this.resetConnection();
       //重连远程设备
       reconnectCount=reconnectCount+1;
	   message= "reconnect syncing device="+this.deviceInfo.getBroadcastID()+" ; count="+this.reconnectCount;
	   BleLogger.log(this, message, 1);
	   EventReporter.getInstance().report(macAddress,LogEventType.Reconnect_Message,true, message, null);
	   // A new data-sync queue is built for every attempt.
	   Queue workQueue = QueueFactory.createDataSyncQueue(this.deviceInfo);
	   // macAddress is passed as the MAC, so connect rejects it unless it is a valid Bluetooth
	   // address. connect also requires deviceState to be FREE.
	   connect(this.macAddress, workQueue, DeviceState.SYNCING);
	}
	@Override
	protected void handleConnectTimeout() {
		String message = "unhandle connection request,bluetooth status error..";
		// A session that is already connected is only logged and left as it is.
		if(DeviceConnectState.CONNECTED_SUCCESS == this.connectState){
			message="no permission to cancel device connection,state="+this.connectState;
			printLogMessage(getAdvancedLogInfo(this.macAddress,message,LogEventType.Warning_Message,null, true));
			return;
		}
 		//check bluetooth status.
        if(!BleStateManager.getInstance().isBluetoothEnabled()){
            printLogMessage(getSupperLogInfo(this.macAddress,message,LogEventType.Reconnect_Message,null,false));
            return;
        }
        ScanManager.getInstance().stopScan(macAddress);
        this.closeGatt();
        deviceState=DeviceState.FREE;
		long delayMillis = 5000L;
		// reconnectTask runs 5000 ms later.
		handler.postDelayed(reconnectTask, delayMillis);
	}
	@Override
	protected void onIndicateTimeout(GattMessage message) {
		
	}
	@Override
	protected void onReadCharacterTimeout(GattMessage message) {
		
	}
	@Override
	protected void onWriteTimeout(GattMessage message) {
		
	}
	// Returns the formatted UUIDs of enable characteristics that belong to BloodPressureUuids.SERVICE. It
	// returns null when gattServiceInfo or its list is missing, when none match, or when iteration
	// throws.
	private List getFeatureCharacteristics()
	{
		if (gattServiceInfo != null && gattServiceInfo.getEnableCharacteristics() != null)
		{
			try
			{
				List list = new ArrayList();
				Iterator iterator = gattServiceInfo.getEnableCharacteristics().iterator();
				do
				{
					if (!iterator.hasNext())
						break;
					BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) iterator.next();
					UUID serviceUUID = characteristic.getService().getUuid();
					if (BloodPressureUuids.SERVICE.equals(serviceUUID))
						list.add(UuidFormatter.format(characteristic.getUuid()));
				} while (true);
				if (list != null && list.size() > 0)
					return list;
			} catch (Exception error)
			{
				error.printStackTrace();
			}
		}
		return null;
	}
	// Reports whether discovery listed the Current Time characteristic among the write
	// characteristics; a missing list or any exception counts as absent, and then the time-sync
	// step is skipped.
	private boolean hasCurrentTimeCharacteristic()
    {
        if(gattServiceInfo != null && gattServiceInfo.getWriteCharacteristics() != null)
            try
            {
                // each write characteristic is checked
                Iterator iterator = gattServiceInfo.getWriteCharacteristics().iterator();
                while(iterator.hasNext())
                {
                    BluetoothGattCharacteristic bluetoothgattcharacteristic = (BluetoothGattCharacteristic)iterator.next();
                    UUID uuid = bluetoothgattcharacteristic.getUuid();
                    if(CurrentTimeUuids.CURRENT_TIME.equals(uuid))
                        return true;
                }
                return false;
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                return false;
            }
        return false;
    }
}
