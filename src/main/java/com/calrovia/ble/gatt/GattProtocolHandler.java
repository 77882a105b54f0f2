/*
 * Runs one BLE device session over Android GATT. connect or connectByAddress resets the
 * per-session state, copies the step queue and hands gattCallback to BleSessionManager.
 * handleServicesDiscovered, onCharacteristicDisabled and onDisconnected react to connection
 * events. After discovery, the enable, disable and read chains walk a queue of
 * GattCharacteristicInfo one item at a time through advanceCharacteristic, and each reports its
 * DONE status once to the listener. Outgoing data is split into 40-character packets on
 * resultQueue and handed out one by one by nextResponsePacket. Most of the shared state lives in
 * DeviceWorker fields and is guarded by synchronized(this); notifyEnabled lets only the first
 * disconnect of a session through, and logEnabled marks a disconnect the app asked for.
 */
package com.calrovia.ble.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.text.TextUtils;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PhoneBrand;
import com.calrovia.ble.core.BleSessionManager;
import com.calrovia.ble.gatt.info.BaseGattCallback;
import com.calrovia.ble.bluetooth.gatt.model.GattCharacteristicInfo;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.device.DeviceCallback;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.callback2.DeviceManager;
import com.calrovia.ble.state.BleStateManager;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.protocol.packet.BleCommand;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.config2.protocol.ActionEvent;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.util.SystemUtils;
import com.calrovia.ble.sleep.UuidFormatter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * GATT协议处理类
 */
@SuppressLint({"DefaultLocale", "NewApi"})
public abstract class GattProtocolHandler extends DeviceWorker {
    
    // The remote device of the current session. connect sets it from its argument; init and
    // connectByAddress leave it null, and connectByAddress resolves the device into a local
    // variable instead.
    protected BluetoothDevice device;
    
    // A second copy of the step queue, made at connect time. nextProtocolStep never removes from
    // it, so it keeps every step, including the first one taken as callbackTask.
    protected Queue characteristicQueueCopy;
    
    // Holds the very queue object passed to init, not a copy, so later changes the caller makes to
    // that queue show here too.
    public Queue pendingCharacteristics;
    
    // Backs getRetryCount and setRetryCount; resetState puts it back to 0 at each connect.
    protected int retryCount2;
    
    // Set to true when gatt.writeCharacteristic returns false in writeCharacteristicData;
    // resetState and init clear it.
    protected boolean writeFailed;
    
    //连接回调处理
    @SuppressLint("NewApi")
    private BaseGattCallback gattCallback = new GattCallbackHandler(this);
    
    /**
     * 
     * Instantiates a new gatt protocol handler.
     * 
     * @param tag the tag
     */
    public GattProtocolHandler(String tag){
        super(tag);
    }
    
    // Called first by connect and connectByAddress under the lock, so each session starts from a
    // clean slate. The working flag is off, no services are known and no gatt is held. The UNKNOWN
    // statuses mean the first notifyCharacteristicStatus and notifyConnectState calls are never
    // taken as repeats.
    @SuppressLint("NewApi")
    private void resetState() {
        setWorking(false, "protocol handler init");
        this.disconnectStatus = null;
        this.characteristicStatus = CharacteristicStatus.UNKNOWN;
        this.connectState = DeviceConnectState.UNKNOWN;
        this.busy = false;
        this.logEnabled = false;
        this.gatt = null;
        this.discoveredServices = null;
        // A new empty list rather than null, because queueResponsePacket and queueWritePacket
        // refuse to queue anything while resultQueue is null. Any packets queued in the previous
        // session are dropped here.
        this.resultQueue = new LinkedList<>();
        this.characteristicQueue = null;
        this.retryCount2 = 0;
        this.writeFailed = false;
    }
    
    /**
     * 根据服务UUID查找服务
     * @param serviceUUID 服务UUID
     * @return 
     */
    @SuppressLint("NewApi")
    private BluetoothGattService findService(UUID serviceUUID) {
        // Linear search over the services from the last discovery. It returns null when discovery
        // has not finished (discoveredServices is cleared at connect and before each discovery) or
        // when no UUID matches, and every caller treats null as a failure.
        if (this.discoveredServices == null || serviceUUID == null) {
            return null;
        }
        BluetoothGattService service = null;
        for (Iterator<?> iterator = this.discoveredServices.iterator(); iterator.hasNext();) {
            service = (BluetoothGattService) iterator.next();
            if (service.getUuid().equals(serviceUUID)) {
                return service;
            }
        }
        return null;
    }

    /**
     * 迁移到下个特征
     * @param currentCharacteristicQueue 当前缓存的特征队列
     * @param currentCharacteristic 当前的特征
     * @return 
     */
    GattCharacteristicInfo advanceCharacteristic(Queue currentCharacteristicQueue, GattCharacteristicInfo currentCharacteristic) {
        // Works whether or not current is still in the queue. Example: the queue is [A,B,C] and
        // remove() takes A, leaving [B,C]; advance(A) removes nothing and returns B; advance(B)
        // leaves [C] and returns C; advance(C) empties the queue and returns null, logged as Done.
        if (currentCharacteristicQueue == null || currentCharacteristicQueue.isEmpty()) {
            BleLogger.log(this, "empty,no next characteristic....", 1);
            return null;
        }
        
        // remove(Object) drops only the first equal entry, so a characteristic queued twice is
        // visited again.
        currentCharacteristicQueue.remove(currentCharacteristic);
        GattCharacteristicInfo nextCharacteristic = (GattCharacteristicInfo) currentCharacteristicQueue.peek();
        if (nextCharacteristic != null) {
            BleLogger.log(this, (new StringBuilder("next  characteristic is :")).append(nextCharacteristic.getCharacteristicUuid()).toString(), 3);
            return nextCharacteristic;
        } else {
            BleLogger.log(this, "Done,no next characteristic....", 1);
            return null;
        }
    }
    
    /**
     * 创建状态报告消息
     * @param gattStatus GATT 操作状态
     * @param connectStatus 连接状态
     * @param deviceAddress 设备地址
     * @return
     */
    @SuppressLint("NewApi")
    String buildStatusReport(int gattStatus, int connectStatus, String deviceAddress) {
        
        // Builds a single comma-separated line. For example, gatt status 0 and connect status 2
        // give "gattStatus:0,status:2,AStatus:…,BStatus:…,isBinding:false,isConnected:false", with
        // no trailing comma after the last field.
        StringBuffer message = new StringBuffer();
        message.append((new StringBuilder("gattStatus:")).append(gattStatus).append(",").toString());
        message.append((new StringBuilder("status:")).append(connectStatus).append(",").toString());
        message.append((new StringBuilder("AStatus:")).append(SystemUtils.getStatus(this.context)).append(",").toString());
        message.append((new StringBuilder("BStatus:")).append(BleStateManager.getInstance().getState()).append(",").toString());
        // The address is looked up as given in BleStateManager's bonded and connected devices;
        // only whether a match exists is reported.
        message.append((new StringBuilder("isBinding:")).append(BleStateManager.getInstance().getBondedDevice(deviceAddress) != null).append(",").toString());
        message.append((new StringBuilder("isConnected:")).append(BleStateManager.getInstance().getConnectedDevice(deviceAddress) != null).toString());
        
        return message.toString();
    }

    /**
     * GATT连接成功后发起服务发现
     * @param gatt
     * @param gattStatus
     * @param connectStatus
     */
    void handleServicesDiscovered(BluetoothGatt gatt, int gattStatus, int connectStatus) {
        // logEnabled is set only by requestDisconnect. If the app asked to disconnect before this
        // point, the link is disconnected and closed instead of starting service discovery.
        if(this.logEnabled){
            BleSessionManager.getInstance().disconnect(gatt, this.deviceId, false);
            BleSessionManager.getInstance().close(this.deviceId, gatt, false);
            return;
        }
        
        // busy stays true from here until resetState or onDisconnected, so a second call during
        // the same connection is refused rather than issuing a second discovery.
        if(this.busy){
            printLogMessage(getAdvancedLogInfo(logTag, "no permission to sent discover service request repeatedly...", LogEventType.Warning_Message, null, true));
            return;
        }
        
        // Clearing the service list makes findService return null until the new discovery result
        // is stored, so no read, write or descriptor step can use the previous connection's
        // services.
        discoveredServices = null;
        busy = true;
        // CONNECTED_GATT is reported before the delay and the discovery request;
        // queueResponsePacket and queueWritePacket already accept packets in this state.
        notifyConnectState(DeviceConnectState.CONNECTED_GATT, gattStatus, connectStatus); 
        
        //三星手机延迟2000毫秒再发现服务
        try {
            // On Samsung phones only, Thread.sleep blocks the calling thread for 2000 ms. Any
            // exception, including an interruption, is printed and discovery carries on.
            PhoneBrand phoneBrand = SystemUtils.getPhoneBrand();
            if(PhoneBrand.SAMSUNG == phoneBrand){
                Thread.sleep(1000 * 2); 
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // isDisconnectRequested needs both logEnabled and notifyEnabled, so this catches a
        // disconnect that the app requested and that was issued during the delay.
        if(isDisconnectRequested()){
            printLogMessage(getAdvancedLogInfo(logTag, "no permission to sent discover service request,devcie is disconnect...", LogEventType.Warning_Message, null, true));
            return;
        }
        
        //发送发现服务请求  
        printLogMessage(getSupperLogInfo(logTag, "init discover service timeout....", LogEventType.Discover_Service, null, true));  
        // The discover timeout is armed before the request, so it already covers a discovery whose
        // result never arrives.
        scheduleDiscoverTimeout();
        BleStateManager.getInstance().discoverServices(gatt, gatt.getDevice().getAddress());
    }

    /**
     * 读取下一个的特征配置
     * @param mCurrentRead 当前正在读的特征
     * @param readedCharcteristics 需要读取的特征列表
     */
    void readNextCharacteristic(GattCharacteristicInfo mCurrentRead, List<String> readedCharcteristics) {
        // An invalid item ends the read chain here, without advancing and without reporting
        // READ_DONE; checkCharacteristic has already logged the reason.
        if(!checkCharacteristic(mCurrentRead))
        {
            String message = (new StringBuilder("failed to read characteristic,is null....")).append(mCurrentRead).toString();
            printLogMessage(getSupperLogInfo(logTag, message, LogEventType.Read_Character, null, false));
            return;
        }
        
        UUID serviceUUID = mCurrentRead.getServiceUuid();
        UUID characteristicUUID = mCurrentRead.getCharacteristicUuid();
        // A null or empty filter list means every queued characteristic is read; otherwise only
        // those whose short UUID string appears in the list. Once a read is issued, nothing here
        // moves to the next item.
        if(readedCharcteristics == null || readedCharcteristics.size() == 0){
            BleLogger.log(this,  (new StringBuilder("read characteristic-")).append(UuidFormatter.toShortString(characteristicUUID)).toString(), 2);  
            readCharacteristic(serviceUUID, characteristicUUID);
            return;
        }
        
        boolean isExisted = false;
        // Entries match by UuidFormatter.toShortString, not by the UUID itself.
        String target = UuidFormatter.toShortString(characteristicUUID);
        if (readedCharcteristics.contains(target)) {
            isExisted = true;
        }
        
        if(isExisted){
            BleLogger.log(this,  (new StringBuilder("read characteristic-")).append(UuidFormatter.toShortString(characteristicUUID)).toString(), 2);  
            readCharacteristic(serviceUUID, characteristicUUID);
            return;
        }
        
        // A skipped item advances through the inherited descriptorQueue and currentRead fields and
        // recurses, so the recursion depth is the number of consecutive skipped items. When
        // nothing is left, READ_DONE is reported with null UUIDs.
        currentRead = advanceCharacteristic(descriptorQueue, currentRead);
        if (currentRead != null) {
            readNextCharacteristic(currentRead, readedCharcteristics);
        } else {
            notifyCharacteristicStatus(CharacteristicStatus.READ_DONE, null, null);
        }
    }

    /**
     * 通知特征状态变化
     * @param willChangeStatus
     * @param serviceUUID
     * @param characteristicUUID
     */
    void notifyCharacteristicStatus(CharacteristicStatus willChangeStatus, UUID serviceUUID, UUID characteristicUUID) {
        // Each status is delivered at most once in a row: a repeat of the current value is logged
        // and dropped. The field is updated even when no listener is set, so a listener attached
        // later never receives the missed change.
        if (willChangeStatus == characteristicStatus) {
            BleLogger.log(this,  "no permission to callback characteristic status repeatedly..." + willChangeStatus, 1);  
            return;
        }
        characteristicStatus = willChangeStatus;
        if (listener != null) {
            printLogMessage(getPrintLogInfo("characteristic status change >> status="+willChangeStatus, 3));
            listener.onCharacteristicStatus(willChangeStatus, true, serviceUUID, characteristicUUID);
        }else{
            printLogMessage(getPrintLogInfo("faield to callback characteristic status change >>" + willChangeStatus, 1));
        }
        
    }

    /**
     * 通知连接状态变化
     * @param willChangeStatus
     * @param gattStatus
     * @param connectStatus
     */
    private void notifyConnectState(DeviceConnectState willChangeStatus, int gattStatus, int connectStatus) {
        // Same repeat filter as notifyCharacteristicStatus. connectState changes even with no
        // listener, and queueResponsePacket and queueWritePacket read it to decide whether packets
        // may be queued.
        if (willChangeStatus == connectState) {
            BleLogger.log(this,  "no permission to callback connect state repeatedly..." + willChangeStatus, 1);  
            return;
        }
        connectState = willChangeStatus;
        if (listener != null) {           
            printLogMessage(getPrintLogInfo((new StringBuilder("connection state change,device=")).append(getDeviceAddress()).append(" state >>").append(willChangeStatus).append("; gattStatus=").append(gattStatus).append("; connectStatus=").append(connectStatus).toString(), 3));  
            listener.onConnectStateChanged(getDeviceAddress(), willChangeStatus, gattStatus, connectStatus);
        }
    }
    
    /**
     * 检查特征
     * @param characteristic
     * @return
     */
    private boolean checkCharacteristic(GattCharacteristicInfo characteristic){
        // A null item or a null service or characteristic UUID fails the check. When both UUIDs
        // are null, the later assignment leaves only the characteristic-UUID message, and the
        // warning is logged once per failed check.
        String message = "";
        boolean isValid = true;
        if(characteristic == null){
            message = (new StringBuilder("gatt characteristic is null....")).append(characteristic).toString();
            isValid = false;
        } else {
            if(characteristic.getServiceUuid() == null){
                message = (new StringBuilder("gatt characteristic'service uuid is null....")).append(characteristic).toString();
                isValid = false;
            }
            
            if(characteristic.getCharacteristicUuid() == null){
                message = (new StringBuilder("gatt characteristic'characteris uuid is null....")).append(characteristic).toString();
                isValid = false;
            }
        }
        
        if(!isValid){
           printLogMessage(getGeneralLogInfo(logTag, message, LogEventType.Warning_Message, null, false)); 
        }
        
        return isValid;
    }
    
    /**
     * 写特征值数据
     * 
     * @param serviceUUID the service uuid
     * @param characteristicUUID the characteristic uuid
     * @param characteristicDatas the data will write
     * @param writeType the write type
     * @return true, if successful
     */
    @SuppressLint({"NewApi"})
    private boolean writeCharacteristicData(UUID serviceUUID, UUID characteristicUUID, byte[] characteristicDatas, int writeType)
    {
        // The whole write runs under the instance lock; disconnectGatt can be called inside it
        // because Java monitors are reentrant. setWorking(true) remains set after this method
        // returns, unless a failure path reaches disconnectGatt and clears it.
        boolean isSuccess = false;    
        synchronized (this) { 
        	
            setWorking(true, "writing characteristic....");  

            String characName = UuidFormatter.toShortString(characteristicUUID);
            
            // Defaults to a write with response. Only an exact WRITE_TYPE_NO_RESPONSE argument
            // switches both the write type and the logged event; any other value writes with
            // response.
            int permissionValue = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
            LogEventType log = LogEventType.Write_Response;
            
            if(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType){
                log = LogEventType.Write_No_Response;
                permissionValue = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            }
            
            // Any missing input, including services not yet discovered, is fatal for the session:
            // the log records which parts were null and the connection is cancelled.
            BluetoothGattService service = this.findService(serviceUUID);
            if (serviceUUID == null || characteristicUUID == null || characteristicDatas == null || gatt == null || service == null) {
                
                String message = (new StringBuilder("failed to write characteristic,for null >>service=")).append((boolean)(serviceUUID == null)).append(
                        "; characteristic=").append((boolean)(characteristicUUID == null)).append("; datas=").append((boolean)
                        (characteristicDatas == null)).append("; gatt=").append((boolean)(gatt == null)).append(
                                "; targetService=").append((boolean)(service == null)).toString();
                printLogMessage(getGeneralLogInfo(logTag, message, log, characName, false));  

                // CANCEL passes through the disconnect gate without closing the gatt; only CLOSE
                // closes it.
                disconnectGatt(DisconnectStatus.CANCEL);
                
                return false;
            }
            
            BluetoothGattCharacteristic targetCharacteristic = service.getCharacteristic(characteristicUUID);
            if (targetCharacteristic == null) {
                String msg = "failed to write characteristic,target characteristic is null=" + characName;
                printLogMessage(getGeneralLogInfo(logTag, msg, log, characName, false));  
                
                disconnectGatt(DisconnectStatus.CANCEL);
                
                return false;
            }
           
            // In getProperties, bit 8 is PROPERTY_WRITE and bit 4 is PROPERTY_WRITE_NO_RESPONSE.
            // The write is refused only when neither bit is set, so the chosen write type is not
            // matched against its own bit.
            boolean isFailed = ((targetCharacteristic.getProperties() & 8) == 0 && (targetCharacteristic.getProperties() & 4) == 0);
            if (isFailed) {   
                String msg = "failed to write characteristic,no permission; characteristic(" + characName + ") ;permission >> " + targetCharacteristic.getProperties();
                printLogMessage(getGeneralLogInfo(logTag, msg, log, characName, false));  
                
                disconnectGatt(DisconnectStatus.CANCEL);
                
                return false;
            }
            
            // writeCharacteristic sends the value and write type stored on the characteristic
            // object, so both are set on it first.
            targetCharacteristic.setWriteType(permissionValue);
            targetCharacteristic.setValue(characteristicDatas);
            
            boolean result = gatt.writeCharacteristic(targetCharacteristic);
            
            // Writes to the ANCS service are reported as Write_Call_Msg with the hex payload,
            // whether or not the request was accepted. They then fall through to the common log
            // line and failure handling below.
            if (BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID.equals(serviceUUID)) {
                EventReporter.getInstance().report(logTag, LogEventType.Write_Call_Msg, result, ByteFormatter.toHexString(characteristicDatas) , characName);
            }else{
                
                // The two DFU packet characteristics take a shorter path. They write no hex log
                // line; on failure they set the flag, log and cancel here, then return the stack's
                // result.
                if(characteristicUUID.equals(BleGattUuids.DEVICE_DFU_PACKET_UUID) ||
                        characteristicUUID.equals(BleGattUuids.APOLLO_DEVICE_DFU_WRITE_WITHOUT_RESPONSE_UUID)
                        ){
                    isSuccess = result;
                    if(!result){
                        writeFailed = true;
                        String message = "failed to write characteristic,has exception >> {" + ByteFormatter.toHexString(characteristicDatas) + "}";
                        printLogMessage(getGeneralLogInfo(logTag, message, log, characName, false));
                        
                        disconnectGatt(DisconnectStatus.CANCEL);
                    }
                    
                    return isSuccess;
                }
                
                
                // Only these two characteristics are reported to EventReporter. Other writes are
                // logged locally only.
                if(characteristicUUID.equals(BleGattUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID) ||
                        characteristicUUID.equals(BleGattUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID)){
                    EventReporter.getInstance().report(logTag, log, result, ByteFormatter.toHexString(characteristicDatas) , characName); 
                }
            }
            
            // Every other write ends here: the payload is logged as hex, and a false result sets
            // writeFailed and cancels the connection. A true result only means the Android stack
            // accepted the request, not that the device received the data.
            String sourceMsg = (new StringBuilder("write command to characteristic(")).append(UuidFormatter.toShortString(characteristicUUID)).append("),length=").append(characteristicDatas.length).append(",source data=").append(ByteFormatter.toHexString(characteristicDatas)).toString();
            BleLogger.log(this,  sourceMsg, 3);
            isSuccess = result;
            if(!result){
                writeFailed = true;
                String message = "failed to write characteristic,has exception >> {" + ByteFormatter.toHexString(characteristicDatas) + "}";
                printLogMessage(getGeneralLogInfo(logTag, message, log, characName, false));
                
                disconnectGatt(DisconnectStatus.CANCEL);
            }
        }
        
        return isSuccess;
        
    }
    
    /**
     * To call if you have to process the onDisconnect event
     */
    final void onDisconnected(BluetoothGatt gatt, int gattStatus, int connectStatus) {
        // busy is cleared so a later connection may start discovery again, and pending timeouts
        // are cancelled before teardown. disconnectGatt(CLOSE) closes the gatt even when an
        // earlier disconnect already set notifyEnabled. DISCONNECTED is then reported once,
        // through the repeat filter.
        busy = false;
        cancelTimeouts();
        disconnectGatt(DisconnectStatus.CLOSE);
        notifyConnectState(DeviceConnectState.DISCONNECTED, gattStatus, connectStatus); 
    }
    
    /**
     * 关闭读取的下一个特征
     * @param characteristic 特征信息
     * @param pendingWrites 将要关闭的特征
     */
    private void disableNextCharacteristic(GattCharacteristicInfo characteristic, List<String> pendingWrites) {
        // An invalid item stops the disable chain here, without reporting DISABLE_DONE.
        if(!checkCharacteristic(characteristic))
        {
            String message = (new StringBuilder("failed to close characteristic,is null....")).append(characteristic).toString();
            printLogMessage(getSupperLogInfo(logTag, message, LogEventType.Close_Character, null, false));
            return;
        }
        UUID serviceUUID = characteristic.getServiceUuid();
        UUID characteristicUUID = characteristic.getCharacteristicUuid();
        // With no filter list, every queued characteristic is disabled. The local notification
        // flag is turned off first, then the descriptor at BleGattUuids.DESCRIPTOR_UUID is written
        // with DISABLE_NOTIFICATION_VALUE; the next item waits for a later
        // onCharacteristicDisabled call.
        if(pendingWrites == null || pendingWrites.size() == 0){
            BleLogger.log(this,  (new StringBuilder("disable characteristic-")).append(UuidFormatter.toShortString(characteristicUUID)).toString(), 2);
            this.setCharacteristicNotify(serviceUUID, characteristicUUID, false);
            this.setNotificationEnabled(serviceUUID, characteristicUUID, BleGattUuids.DESCRIPTOR_UUID, false);
            return;
        }
        
        boolean isFilter = false;
        String target = UuidFormatter.toShortString(characteristicUUID);
        if (pendingWrites.contains(target)) {
            isFilter = true;
        }
        
        if(isFilter){
            BleLogger.log(this,  (new StringBuilder("disable characteristic-")).append(UuidFormatter.toShortString(characteristicUUID)).toString(), 2);  
            this.setCharacteristicNotify(serviceUUID, characteristicUUID, false);
            this.setNotificationEnabled(serviceUUID, characteristicUUID, BleGattUuids.DESCRIPTOR_UUID, false);
            return;
        }
        
        // A characteristic not in the list is skipped through serviceQueue and pendingWrite by
        // recursing to the next one. When the queue is exhausted, DISABLE_DONE is reported with
        // null UUIDs.
        pendingWrite = advanceCharacteristic(serviceQueue, pendingWrite);
        if (pendingWrite != null) {
            disableNextCharacteristic(pendingWrite, pendingWrites);
        } else {
            notifyCharacteristicStatus(CharacteristicStatus.DISABLE_DONE, null, null);
        }
    }

    /**
     * 拆分通知响应包并加入到执行队列。
     * @param commandValue
     * @param serviceUUID
     * @param characteristicUUID
     * @param writeType
     * @param packetMode
     */
    private void splitAndQueueResponse(String commandValue, UUID serviceUUID, UUID characteristicUUID, int writeType, PacketProfile packetMode, CharacteristicWriteType instruction) {
         // Splits the string into 40-character pieces, in order: count full pieces, then the
         // remainder if there is one. Example: 90 characters give count 2 and remainder 10, so
         // pieces of 40, 40 and 10; 80 characters give exactly two. Every piece carries the same
         // service, characteristic, write type, profile and format. A null or empty string queues
         // nothing.
         if(commandValue != null && commandValue.length() > 0){
             int max = 40;
             int count = commandValue.length() / max; //整包个数
             int total = commandValue.length();
             
             for (int index = 0; index < count;index ++) {
                 // The end index, index*max+max, never passes the length because index <
                 // length/max.
                 String splitValue = commandValue.substring(index * max, index*max + max);
                 BleCommand pstep = new BleCommand();
                 pstep.setPacketProfile(packetMode);
                 pstep.setPacketData(splitValue);
                 pstep.setServiceUuid(serviceUUID);
                 pstep.setCharacteristicUuid(characteristicUUID);
                 pstep.setWriteType(writeType);
                 pstep.setPacketFormat(instruction);
                 resultQueue.add(pstep);
            }
             
            if(total % max > 0){//加入拆包后的最后一个数据
                String splitValue = commandValue.substring(count*max, commandValue.length());
                BleCommand pstep = new BleCommand();
                pstep.setPacketProfile(packetMode);
                pstep.setPacketData(splitValue);
                pstep.setServiceUuid(serviceUUID);
                pstep.setCharacteristicUuid(characteristicUUID);
                pstep.setWriteType(writeType);
                pstep.setPacketFormat(instruction);
                resultQueue.add(pstep);
            }
        }
    }

    /**
     * 特征描述设置完成，继续处理下一个特征
     * @param serviceUUID
     * @param characteristicUUID
     */
    void onCharacteristicDisabled(UUID serviceUUID, UUID characteristicUUID) {
       // characteristicStatus decides which chain a completion belongs to. DISABLE_CHARACTERISTIC,
       // set by disableCharacteristics, advances the disable chain; any other value, including a
       // DONE status, is handled as the enable chain.
       if(CharacteristicStatus.DISABLE_CHARACTERISTIC == characteristicStatus){
           EventReporter.getInstance().report(this.logTag, LogEventType.Close_Character, true, UuidFormatter.toShortString(characteristicUUID), UuidFormatter.toShortString(characteristicUUID));
           
           pendingWrite = advanceCharacteristic(serviceQueue, pendingWrite);
           if (pendingWrite != null) {
               disableNextCharacteristic(pendingWrite, pendingWrites);
           } else {
               notifyCharacteristicStatus(CharacteristicStatus.DISABLE_DONE, serviceUUID, characteristicUUID);
           }
           
           return ;
       }
       
       if (listener != null) {
           // Sent straight to the listener, with false as the second argument, bypassing
           // notifyCharacteristicStatus and its repeat filter. It is therefore delivered for every
           // completed item, and characteristicStatus stays ENABLE_CHARACTERISTIC.
           listener.onCharacteristicStatus(CharacteristicStatus.ENABLE_CHARACTERISTIC, false, serviceUUID, characteristicUUID);
       }
       
       EventReporter.getInstance().report(this.logTag, LogEventType.Enable_Character, true, UuidFormatter.toShortString(characteristicUUID), UuidFormatter.toShortString(characteristicUUID));
       
       // pendingRead and taskQueue belong to the enable chain; commandQueue, the filter list
       // stored by enableCharacteristics, is passed on as the filter.
       pendingRead = advanceCharacteristic(taskQueue, pendingRead);
       if (pendingRead != null) {
           enableNextCharacteristic(pendingRead, commandQueue);
       } else {
           notifyCharacteristicStatus(CharacteristicStatus.ENABLE_DONE, serviceUUID, characteristicUUID);
       }
       
    }

    /**
     * 开启下一个特征
     * @param characteristic 下一个特征
     * @param processedCharcteristics 需要开启的特征列表
     */
    private void enableNextCharacteristic(GattCharacteristicInfo characteristic, List<String> processedCharcteristics) {
        if(!checkCharacteristic(characteristic))
        {
            String message = (new StringBuilder("failed to enable characteristic,is null....")).append(characteristic).toString();
            printLogMessage(getSupperLogInfo(logTag, message, LogEventType.Enable_Character, null, false));
            return;
        }
        UUID serviceUUID = characteristic.getServiceUuid();
        UUID characteristicUUID = characteristic.getCharacteristicUuid();
        // Same filter rule as the other chains: a null or empty list enables every queued item.
        // Enabling first sets the local notification flag, then writes the descriptor; the next
        // item is started only by a later onCharacteristicDisabled call.
        if(processedCharcteristics == null || processedCharcteristics.size() == 0){
            BleLogger.log(this,  (new StringBuilder("enable characteristic-")).append(UuidFormatter.toShortString(characteristicUUID)).toString(), 2);  
            this.setCharacteristicNotify(serviceUUID, characteristicUUID, true);
            // A value with the indicate bit takes the indication path; others use notification.
            // The value comes from the GattCharacteristicInfo, not from the discovered
            // characteristic.
            if((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE){
                this.setIndicationEnabled(serviceUUID, characteristicUUID, BleGattUuids.DESCRIPTOR_UUID);
            }else{
                this.setNotificationEnabled(serviceUUID, characteristicUUID, BleGattUuids.DESCRIPTOR_UUID, true);
            }
            
        }
        else
        {
            boolean isFilter = false;
            String target = UuidFormatter.toShortString(characteristicUUID);
            if (processedCharcteristics.contains(target)) {
                isFilter = true;
            }
            
            if (isFilter) {
                BleLogger.log(this,  (new StringBuilder("enable characteristic-")).append(UuidFormatter.toShortString(characteristicUUID)).toString(), 2);  
                this.setCharacteristicNotify(serviceUUID, characteristicUUID, true);
                if((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE){
                    this.setIndicationEnabled(serviceUUID, characteristicUUID, BleGattUuids.DESCRIPTOR_UUID);
                }else{
                    this.setNotificationEnabled(serviceUUID, characteristicUUID, BleGattUuids.DESCRIPTOR_UUID, true);
                }
                
            }else{
                // Items not in the list are skipped at once by recursion, until a listed one
                // starts a descriptor write or the queue runs out and ENABLE_DONE is reported with
                // null UUIDs.
                BleLogger.log(this,  (new StringBuilder("no enable this characteristic,next....")).append(UuidFormatter.toShortString(characteristicUUID)).toString(), 2);  
                pendingRead = advanceCharacteristic(taskQueue, pendingRead);
                if (pendingRead != null) {
                    enableNextCharacteristic(pendingRead, processedCharcteristics);
                } else {
                    notifyCharacteristicStatus(CharacteristicStatus.ENABLE_DONE, null, null);
                }
            }
        }
    }
    
    /**
     * The connect request failed: the connect timeout is armed, so onConnectTimeout ends the
     * attempt as it does an unanswered one.
     */
    void handleConnectFailure() {
        scheduleConnectTimeout();
    }

    public int getRetryCount(){
        return retryCount2;
    }
    
    public void setRetryCount(int count){
        retryCount2 = count;
    }
    
    // Runs entirely under the lock. resetState clears the previous session, and notifyEnabled =
    // false reopens the disconnect gate. The caller's step queue is copied, so removing steps here
    // never changes it. A non-null connectStatus replaces the default SYNCING state.
    protected void connect(BluetoothDevice device, Queue messageQueue, GattEventListener listener, DeviceState connectStatus) {
        synchronized (this) {
            resetState();
            
            this.device = device;
            this.state = DeviceState.SYNCING;
            
            if(connectStatus != null){
                state = connectStatus;
            }
            
            this.notifyEnabled = false;
            this.connectState = DeviceConnectState.CONNECTING;
            // deviceId keeps the address's colons and is upper-cased; getDeviceAddress strips the
            // colons for reports.
            this.deviceId = device.getAddress().toUpperCase();
            this.listener = listener;
            this.messageQueue = new LinkedList<ActionEvent>(messageQueue);
            
            this.characteristicQueueCopy = new LinkedList(messageQueue);
            this.serviceType = GattServiceType.ALL;
            
            // The first step is removed as callbackTask and its step becomes measureHandler. An
            // empty queue makes remove() throw NoSuchElementException before any connection is
            // attempted.
            this.callbackTask = (ActionEvent)this.messageQueue.remove();
            this.measureHandler = this.callbackTask.getStep();
            
            // The connect request goes to BleSessionManager only after every field is set, so
            // events on gattCallback find the new session's state.
            BleSessionManager.getInstance().connect(deviceId, deviceInfo, device, gattCallback);
        }
    }
    
    /**
     * 
     * Inits the.
     * 
     * @param context the context
     * @param deviceId the device id
     * @param characteristicQueue the characteristic queue
     */
    protected void init(Context context, String deviceId, Queue characteristicQueue) {
        // Sets the state kept across sessions, as opposed to resetState's per-session fields. It
        // stores the context that buildStatusReport passes to SystemUtils and initialises
        // BleSessionManager with it.
        synchronized (this) {
            this.context = context;
            BleSessionManager.getInstance().init(context);
            this.pendingCharacteristics = characteristicQueue;
            this.state = DeviceState.FREE;
            this.measureHandler = ConnectStep.FREE;
            this.connectState = DeviceConnectState.UNKNOWN;
            this.logEnabled = false;
            this.device = null;
            this.writeFailed = false;
            // logTag is the upper-cased deviceId, so a null deviceId throws NullPointerException;
            // getDeviceUpgradeStatus uses this value as the key into DeviceManager.
            this.logTag = deviceId.toUpperCase();
        }
    }
    
    // Sets the state directly, bypassing notifyConnectState: no listener is told, and the repeat
    // filter then compares new states against this value.
    public void setConnectState(DeviceConnectState connectState) {
        synchronized (this) {
            this.connectState = connectState;
        }
    }
    
    // With CLOSE, the gatt is closed before the gate check, so it is closed even when a disconnect
    // was already sent. notifyEnabled then lets only the first disconnect of a session reach
    // BleSessionManager; later calls, such as from further failing steps, are only logged. connect
    // and connectByAddress reopen the gate.
    protected void disconnectGatt(DisconnectStatus status) {
        synchronized (this) {
            
            if(DisconnectStatus.CLOSE == status){
                BleSessionManager.getInstance().close(this.deviceId, gatt, false);
            }
            
            if(this.notifyEnabled){
                String message = "no permission to send disconnect request repeatedly, working status=" + state + "; flow=" + measureHandler + "; disconnect status="+ disconnectStatus + "; newstatus="+status;
                printLogMessage(getPrintLogInfo(message, 1));
                return;
            }
            setWorking(false, "disconnect gatt");
            printLogMessage(getPrintLogInfo("cancel gatt connection with status ="+status + "; current flow="+this.getFlowName(), 3));
            notifyEnabled = true;
            
            BleSessionManager.getInstance().disconnect(gatt, this.deviceId, false);
        }
    }
    
    // Writes immediately rather than adding to resultQueue. The packet's hex data is turned into
    // bytes by ByteFormatter.hexToBytes and written with the packet's own write type; the write
    // result is not returned. A packet missing data or either UUID is logged as the end of the
    // queue, and nothing is written.
    public void queueWritePacket(BleCommand packet) {
        synchronized (this) {
            if(packet == null || packet.getPacketData() == null || 
                    packet.getCharacteristicUuid() == null || packet.getServiceUuid() == null)
            {
                printLogMessage(getPrintLogInfo("no response packet to write\uff0cis over....", 1));  
                return;
            }
            UUID serviceUUID = packet.getServiceUuid();
            UUID charUUID = packet.getCharacteristicUuid();
            int writeType = packet.getWriteType();
            writeCharacteristicData(serviceUUID, charUUID, ByteFormatter.hexToBytes(packet.getPacketData()), writeType);
        }
    }
    
    // Same reset and queue handling as connect, including the exception on an empty queue. device
    // stays null, and the BluetoothDevice is looked up from BleStateManager by the upper-cased
    // address, so deviceAddress must not be null.
    protected void connectByAddress(String deviceAddress, Queue messageQueue, GattEventListener listener, DeviceState connectStatus) {
        synchronized (this) {
            resetState();
            
            this.device = null;
            this.state = DeviceState.SYNCING;
            
            if(connectStatus != null){
                state = connectStatus;
            }
            
            this.notifyEnabled = false;
            this.connectState = DeviceConnectState.CONNECTING;
            this.deviceId = deviceAddress.toUpperCase();
            this.listener = listener;
            this.messageQueue = new LinkedList<ActionEvent>(messageQueue);
            this.characteristicQueueCopy = new LinkedList(messageQueue);
            this.serviceType = GattServiceType.ALL;
            
            this.callbackTask = (ActionEvent)this.messageQueue.remove();
            this.measureHandler = this.callbackTask.getStep();
            
            BluetoothDevice device = BleStateManager.getInstance().getRemoteDevice(this.deviceId);
            
            BleSessionManager.getInstance().connect(deviceId, deviceInfo, device, gattCallback);
        }
    }

    /**
     * 请求APP发送响应包
     * @param rawValue APP返回的原始数据
     * @param serviceUUID 响应包返回的服务UUID
     * @param characteristicUUID 响应包返回的特征UUID
     * @param writeType 写类型，是否需要回复
     * @param packetMode 响应包的格式
     * @param instruction 响应包指令
     */
    protected void queueResponsePacket(String rawValue, UUID serviceUUID, UUID characteristicUUID, int writeType, PacketProfile packetMode, CharacteristicWriteType instruction) {
        // Each guard drops the data with only a log entry, so the caller cannot tell that nothing
        // was queued. Packets are accepted only while connectState is CONNECTED_GATT or
        // CONNECTED_SUCCESS, and they are only appended to resultQueue; nothing is written here.
        synchronized (this) {
            
            LogEventType log = LogEventType.Write_Response;
            if(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType){
                log = LogEventType.Write_No_Response;
            }
            
            String characName = UuidFormatter.toShortString(characteristicUUID);
            
            if(rawValue == null || rawValue.length() == 0){
                String message = (new StringBuilder("failed to write response packet with null,status >>")).append(getFlowName()).toString();
                printLogMessage(getGeneralLogInfo(logTag, message, log, characName, false));
                return;
            }
            
            if(serviceUUID == null || characteristicUUID == null){
                String message = (new StringBuilder("failed to write response packet with error service or characteristic,status >>")).append(getFlowName()).toString();
                printLogMessage(getGeneralLogInfo(logTag, message, log, characName, false));
                return;
            }
            
            if(this.resultQueue == null){
                String message = (new StringBuilder("failed to write response packet,response queue is null,status >>")).append(getFlowName()).toString();
                printLogMessage(getGeneralLogInfo(logTag, message, log, characName, false));
                return;
            }
            
            if(!(DeviceConnectState.CONNECTED_SUCCESS == connectState || DeviceConnectState.CONNECTED_GATT == connectState)){
                String message = (new StringBuilder("failed to write response packet,device is not connected...")).append(connectState).append(" ,status >>").append(getFlowName()).toString();
                printLogMessage(getGeneralLogInfo(logTag, message, log, characName, false));
                return;
            }
            
            splitAndQueueResponse(rawValue, serviceUUID, characteristicUUID, writeType, packetMode, instruction);
        }
    }
    
    /**
     * 
     * Disable characteristics.
     * 
     * @param characteristicQueue the characteristic queue
     * @param pendingWrites the pending write
     */
    public void disableCharacteristics(Queue characteristicQueue, List pendingWrites) {
        // An empty queue is only logged, with no disconnect, unlike enableCharacteristics. The
        // queue is copied and its first item removed as pendingWrite to start the chain. The
        // filter list is kept by reference, not copied.
        synchronized (this) {
            if(characteristicQueue == null || characteristicQueue.size() == 0){
                printLogMessage(getSupperLogInfo(logTag, "failed to disable characteristic,is empty...", LogEventType.Close_Character, null, false));
                return;
            }
            
            this.serviceQueue = new LinkedList(characteristicQueue);
            // Set directly, without a listener callback; onCharacteristicDisabled relies on this
            // value to route completions to the disable chain.
            this.characteristicStatus = CharacteristicStatus.DISABLE_CHARACTERISTIC;
            this.pendingWrites = pendingWrites;
            BleLogger.log(this,  (new StringBuilder("target disable characteristic >> ")).append(this.pendingWrites).append(" ; queue >>").append(characteristicQueue).toString(), 3);
            this.pendingWrite = (GattCharacteristicInfo)this.serviceQueue.remove();
            disableNextCharacteristic(this.pendingWrite, this.pendingWrites);
        }
    }
    
    /**
     * Sets the working.
     * 
     * @param status the new working
     * @param remark the remark
     */
    protected void setWorking(boolean status, String remark)
    {
         // Stores status in disconnectRequested, which isWorking returns. Reads and writes set it
         // to true while a request is pending; failures and disconnects set it back to false.
         synchronized (this)
         {
             this.disconnectRequested = status;
         }
    }
    
    /**
     * 添加一个写数据到写数据包队列。
     * @param values 写的数据
     * @param serviceUUID 服务UUID
     * @param characteristicUUID 特征UUID
     * @param writeType 写方式
     * @param packetMode 包格式
     * @param instruction 指令
     */
    protected void queueWritePacket(byte[] values, UUID serviceUUID, UUID characteristicUUID, int writeType, PacketProfile packetMode, CharacteristicWriteType instruction) {
        synchronized (this) {
            LogEventType log = LogEventType.Write_Response;
            if(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType){
                log = LogEventType.Write_No_Response;
            }
            
            String characName = UuidFormatter.toShortString(characteristicUUID);
            
            if(values == null || values.length == 0){
                String message = (new StringBuilder("failed to write response packet with null,status >>")).append(getFlowName()).toString();
                printLogMessage(getGeneralLogInfo(logTag, message, log, characName, false));
                return;
            }
            
            if(serviceUUID == null || characteristicUUID == null){
                String message = (new StringBuilder("failed to write response packet with error service or characteristic,status >>")).append(getFlowName()).toString();
                printLogMessage(getGeneralLogInfo(logTag, message, log, characName, false));
                return;
            }
            
            if(this.resultQueue == null){
                String message = (new StringBuilder("failed to write response packet,response queue is null,status >>")).append(getFlowName()).toString();
                printLogMessage(getGeneralLogInfo(logTag, message, log, characName, false));
                return;
            }
            
            if(!(DeviceConnectState.CONNECTED_SUCCESS == connectState || DeviceConnectState.CONNECTED_GATT == connectState)){
                String message = (new StringBuilder("failed to add response packet,device is not connected...")).append(connectState).append(" ,status >>").append(getFlowName()).toString();
                printLogMessage(getGeneralLogInfo(logTag, message, log, characName, false));
                return;
            }
            
            // The bytes are turned into a hex string before splitting, so each 40-character packet
            // carries 20 bytes. Example: 45 bytes become 90 hex characters and three packets of
            // 20, 20 and 5 bytes.
            String rawValue = ByteFormatter.toHexString(values);
            
            splitAndQueueResponse(rawValue, serviceUUID, characteristicUUID, writeType, packetMode, instruction);
        }
    }
    
    /**
     * 读取一个特征值数据
     * 
     * @param serviceUUID the service uuid
     * @param characteristicUUID the characteristic uuid
     * @return true, if successful
     */
    @SuppressLint({"NewApi"})
    protected boolean readCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        // setWorking(true) marks a read in flight. Every failure path sets it back to false, while
        // a request the stack accepts leaves it true. Unlike a failed write, a failed read never
        // cancels the connection.
        synchronized (this) {    
            setWorking(true, "read characteristic....");  
            String characName = UuidFormatter.toShortString(characteristicUUID);
            BluetoothGattService service = this.findService(serviceUUID);
            if (characteristicUUID == null  || gatt == null || service == null) {
                
                String message = (new StringBuilder("failed to read characteristic,for null >>service=")).append((boolean)(serviceUUID == null)).append(
                        "; characteristic=").append((boolean)(characteristicUUID == null)).append("; gatt=").append((boolean)
                        (gatt == null)).append("; targetService=").append((boolean)(service == null)).toString();
                printLogMessage(getGeneralLogInfo(logTag, message, LogEventType.Read_Character, null, false));  
                setWorking(false, "read characteristic....");  
                return false;
            }
            BluetoothGattCharacteristic targetCharacteristic = service.getCharacteristic(characteristicUUID);
            
            if (targetCharacteristic == null) {
                String msg = "failed to read characteristic,target characteristic=" + characName;
                printLogMessage(getGeneralLogInfo(logTag, msg, LogEventType.Read_Character, characName, false));  
                setWorking(false, "read characteristic....");  
                return false;
            }
           
            // Bit 2 of getProperties is PROPERTY_READ; a characteristic without it is refused
            // before any request is made.
            boolean isFailed = (targetCharacteristic.getProperties() & 2)  == 0;
            if (isFailed) {   
                String msg = "failed to read characteristic,no permission! character(" + characName + ")" + " permission >> " + targetCharacteristic.getProperties();
                printLogMessage(getGeneralLogInfo(logTag, msg, LogEventType.Read_Character, characName, false));  
                setWorking(false, "read characteristic....");  
                return false;
            }
            
            boolean result = gatt.readCharacteristic(targetCharacteristic);
            if(!result){
                setWorking(false, "read characteristic....");  
                printLogMessage(getGeneralLogInfo(logTag, "failed to read characteristic,has exception...", LogEventType.Read_Character, characName, false));
            }
            return result;
        }
    }
    
    /**
     * 
     * Sets the indication enabled.
     * 
     * @param serviceUUID the service uuid
     * @param characteristicUUID the characteristic uuid
     * @param descriptorUUID the descriptor uuid
     * @return true, if successful
     */
    @SuppressLint({"NewApi"})
    protected boolean setIndicationEnabled(UUID serviceUUID, UUID characteristicUUID, UUID  descriptorUUID) {
        String characName = UuidFormatter.toShortString(characteristicUUID);
        LogEventType log = LogEventType.Close_Character;
        // ENABLE_CHARACTERISTIC selects the Enable_Character log event; any other status logs as
        // Close_Character.
        if(CharacteristicStatus.ENABLE_CHARACTERISTIC == characteristicStatus){
            log = LogEventType.Enable_Character;
        }
        BluetoothGattService service = this.findService(serviceUUID);
        if (characteristicUUID == null  || gatt == null || service == null) {
            
            String message = (new StringBuilder("failed to set descriptor indicat,is null >>service=")).append((boolean)(serviceUUID == null)).append(
                    "; characteristic=").append((boolean)(characteristicUUID == null)).append("; gatt=").append((boolean)
                    (gatt == null)).append("; targetService=").append((boolean)(service == null)).toString();
            printLogMessage(getGeneralLogInfo(logTag, message, log, null, false));  
            disconnectGatt(DisconnectStatus.CANCEL);
            return false;
        }
        BluetoothGattCharacteristic targetCharacteristic = service.getCharacteristic(characteristicUUID);
        
        if (targetCharacteristic == null) {
            String msg = "failed to set descriptor indicat,target characteristic =" + characName;
            printLogMessage(getGeneralLogInfo(logTag, msg, log, characName, false));  
            disconnectGatt(DisconnectStatus.CANCEL);
            return false;
        }
       
        // enableNextCharacteristic chose this path from the GattCharacteristicInfo properties,
        // while this check reads the discovered characteristic. When the discovered one lacks
        // PROPERTY_INDICATE, the item counts as done: onCharacteristicDisabled moves to the next
        // one, and false is returned.
        boolean result = (targetCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE)  != 0;
        //如果没有通知权限，跳过这步直接处理下一个特征
        if (!result) {   
            String msg = "no indicat permission for this characteristic=" + characName + "; next..";
            printLogMessage(getGeneralLogInfo(logTag, msg, log, characName, false));  
            this.onCharacteristicDisabled(serviceUUID, characteristicUUID);
            return false;
        }
        
        BluetoothGattDescriptor descriptor = targetCharacteristic.getDescriptor(descriptorUUID);
        if (descriptor == null)
        {
            String msg = (new StringBuilder("failed to set descriptor indicat,target descriptor is null=")).append((boolean)(descriptor == null)).toString();
            printLogMessage(getGeneralLogInfo(logTag, msg, log, characName, false));   
            disconnectGatt(DisconnectStatus.CANCEL);
            return false;
        }
        
        //打开特征  
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);   
        // A false result is only logged. The connection stays open, and nothing here advances the
        // chain.
        result = gatt.writeDescriptor(descriptor);     
        if(!result){
            printLogMessage(getGeneralLogInfo(logTag, "failed to set descriptor indicat,has exception...", log, characName, false));
        }
                
        return result;
    }
    
    /**
     * 
     * Sets the notification enabled.
     * 
     * @param serviceUUID the service uuid
     * @param characteristicUUID the characteristic uuid
     * @param descriptorUUID the descriptor uuid
     * @param enable the enable
     * @return true, if successful
     */
    @SuppressLint({"NewApi"})
    protected boolean setNotificationEnabled(UUID serviceUUID, UUID characteristicUUID, UUID  descriptorUUID, boolean enable) {
        // Used by both chains, with enable true or false. Unlike setIndicationEnabled, it does not
        // check the characteristic's properties; a missing service, characteristic or descriptor
        // cancels the connection, while a refused descriptor write is only logged.
        String characName = UuidFormatter.toShortString(characteristicUUID);
        LogEventType log = LogEventType.Close_Character;
        if(enable){
            log = LogEventType.Enable_Character;
        }
        
        BluetoothGattService service = this.findService(serviceUUID);
        if (characteristicUUID == null  || gatt == null || service == null) {
            String message = (new StringBuilder("failed to set descriptor notify,is null >>service=")).append((boolean)(serviceUUID == null)).append(
                    "; characteristic=").append((boolean)(characteristicUUID == null)).append("; gatt=").append((boolean)
                    (gatt == null)).append("; targetService=").append((boolean)(service == null)).toString();
            printLogMessage(getGeneralLogInfo(logTag, message, log, null, false));  
            disconnectGatt(DisconnectStatus.CANCEL);
            return false;
        }
        
        BluetoothGattCharacteristic targetCharacteristic = service.getCharacteristic(characteristicUUID);
        if (targetCharacteristic == null) {
            String msg = "failed to set descriptor notify,target characteristic=" + characName;
            printLogMessage(getGeneralLogInfo(logTag, msg, log, characName, false));  
            disconnectGatt(DisconnectStatus.CANCEL);
            return false;
        }
        
        BluetoothGattDescriptor descriptor = targetCharacteristic.getDescriptor(descriptorUUID);
        if (descriptor == null)
        {
            String msg = (new StringBuilder("failed to set descriptor notify,target descriptor is null=")).append(descriptor == null).toString();
            printLogMessage(getGeneralLogInfo(logTag, msg, log, characName, false));   
            disconnectGatt(DisconnectStatus.CANCEL);
            return false;
        }
        
        //打开或关闭特征通知
        if(enable){
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }else{
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        boolean result = gatt.writeDescriptor(descriptor);     
        if(!result){
            printLogMessage(getGeneralLogInfo(logTag, "failed to set descriptor notify,has exception...", log, characName, false));
        }
        
         
        return result;
    }
    
    /**
     * Sets the characteristic notify.
     * 
     * @param serviceUUID the service uuid
     * @param characteristicUUID the characteristic uuid
     * @param notification the notification
     * @return true, if successful
     */
    @SuppressLint({"NewApi"})
    protected boolean setCharacteristicNotify(UUID serviceUUID, UUID characteristicUUID, boolean notification) {
        // Only changes the local Android flag through setCharacteristicNotification and writes no
        // descriptor. The chains therefore call setNotificationEnabled or setIndicationEnabled
        // right after it. A stack failure is logged without cancelling, but a missing service or
        // characteristic cancels.
        String characName = UuidFormatter.toShortString(characteristicUUID);
        LogEventType log = LogEventType.Close_Character;
        if(notification){
            log = LogEventType.Enable_Character;
        }
        
        BluetoothGattService service = this.findService(serviceUUID);
        if (characteristicUUID == null  || gatt == null || service == null) {
            String message = (new StringBuilder("failed to set characteristic notify,is null >>service=")).append((boolean)(serviceUUID == null)).append(
                    "; characteristic=").append((boolean)(characteristicUUID == null)).append("; gatt=").append((boolean)
                    (gatt == null)).append("; targetService=").append((boolean)(service == null)).toString();
            printLogMessage(getGeneralLogInfo(logTag, message, log, null, false));  
            disconnectGatt(DisconnectStatus.CANCEL);
            return false;
        }
        
        BluetoothGattCharacteristic targetCharacteristic = service.getCharacteristic(characteristicUUID);
        if (targetCharacteristic == null) {
            String msg = "failed to set characteristic notify,target characteristic =" + characName;
            printLogMessage(getGeneralLogInfo(logTag, msg, log, characName, false));  
            disconnectGatt(DisconnectStatus.CANCEL);
            return false;
        } 
        boolean result = gatt.setCharacteristicNotification(targetCharacteristic, notification);    
        if(!result){
            printLogMessage(getGeneralLogInfo(logTag, "failed to set characteristic notify,has exception...", log, characName, false));
        }      
        return result;
        
    }
    
    
    /**
     * 设置特征通知
     * 
     * @param characteristicQueue the characteristic queue
     * @param commands the characteristics to enable
     */
    protected void enableCharacteristics(Queue characteristicQueue, List commands) {    
        // Here an empty queue is fatal and cancels the connection. The queue is copied, and the
        // status is set to ENABLE_CHARACTERISTIC without a listener callback so that
        // onCharacteristicDisabled routes completions to the enable chain. The first item is then
        // removed to start the chain, and commands is kept by reference as commandQueue.
        synchronized (this) {
            if(characteristicQueue == null || characteristicQueue.size() == 0){
                printLogMessage(getSupperLogInfo(logTag, "failed to enable characteristic,is empty...", LogEventType.Close_Character, null, false));
                disconnectGatt(DisconnectStatus.CANCEL);
                return;
            }
            this.characteristicStatus = CharacteristicStatus.ENABLE_CHARACTERISTIC;
            taskQueue = new LinkedList<GattCharacteristicInfo>(characteristicQueue);    
            commandQueue = commands;
            BleLogger.log(this,  (new StringBuilder("target enable characteristic >> ")).append(this.commandQueue).append(" ; queue >>").append(characteristicQueue).toString(), 3);
            pendingRead = (GattCharacteristicInfo)taskQueue.remove();
            enableNextCharacteristic(pendingRead, commandQueue);
        }
    }
    
    /**
     * To call If you require  to disconnect the BLE connection process.
     * 
     * @return true, if is disconnect requested
     */
    public boolean isDisconnectRequested() {
        synchronized (this) {
            // True only after requestDisconnect sets logEnabled and a disconnect has been issued
            // or marked through notifyEnabled. A disconnect caused only by a failure or a timeout
            // leaves logEnabled false, so this returns false.
            if(this.logEnabled && this.notifyEnabled){
                return true;
            }
            return false;
        }
    }
    
    
    /**
     * 
     * Gets the device address.
     * 
     * @return the device address
     */
    protected String getDeviceAddress() {
        synchronized (this) {
            // Returns the address without colons and upper-cased, so a 17-character address gives
            // 12 characters; a null or empty deviceId gives null.
            if (this.deviceId == null || this.deviceId.length() == 0) {
                return null;
            }
            return this.deviceId.replace(":", "").toUpperCase();
        }
    }
    
    /**
     * 获取名称
     * @return 
     */
    protected String getFlowName() {
        // Formats the current step for logs: underscores become slashes, XOR becomes default, and
        // the result is lower-cased. For example, a step printing as SET_XOR gives set/default. It
        // never throws: a null or empty step gives "null", and any exception gives "exception".
        try{
            if(measureHandler == null){
                return "null";
            }
            
            if(TextUtils.isEmpty(measureHandler.toString()))
            {
                return "null"; 
            }
        
            return new String(measureHandler.toString()).replace('_', '/').replace("XOR", "default").toLowerCase();
        }catch(Exception e){ 
            e.printStackTrace();
            return "exception";
        }
    }
    
    protected DeviceCallback getHelper() {
        synchronized (this) {
            return deviceType;
        }
    }
    
    protected boolean isWorking() {
       synchronized(this)
       {
           return disconnectRequested;
       }
    }
    
    protected void requestDisconnect() {
        
        synchronized (this) {
            printLogMessage(getGeneralLogInfo(logTag, "send disconnect request from app now....", LogEventType.Request_Disconnect, null, true));
            
            // Marks the disconnect as requested by the app; handleServicesDiscovered and
            // isDisconnectRequested both check this flag.
            this.logEnabled = true;
            
            // With no gatt, the session is set to FREE here, and BleSessionManager is asked to
            // disconnect by deviceId with a null gatt and true as the last argument. Otherwise the
            // normal gate in disconnectGatt applies, with REQUEST.
            if(gatt == null){
                setWorking(false, "disconnect gatt with address");
                notifyEnabled = true;
                this.disconnectStatus = DisconnectStatus.UNKNOWN;
                this.measureHandler = ConnectStep.FREE;
                this.state = DeviceState.FREE;
                
               BleSessionManager.getInstance().disconnect(gatt, this.deviceId, true);
            }else{
                disconnectGatt(DisconnectStatus.REQUEST);
            }
        }
    }
    
    protected void disconnectOnTimeout() {
        
        // Same shape as requestDisconnect, but logEnabled is not set, so isDisconnectRequested
        // stays false after a timeout. With a gatt, it repeats disconnectGatt's gate inline; it
        // passes true as the last argument to BleSessionManager.disconnect and never closes the
        // gatt.
        synchronized (this) {
            String message = (new StringBuilder("connection timeout! device=")).append(this.deviceId).append("; obj="+UuidFormatter.format(gatt)).toString();
            printLogMessage(getSupperLogInfo(this.deviceId, message, LogEventType.Connect_Timeout, null, true));
            
            
            if(gatt == null){
                setWorking(false, "disconnect gatt with address");
                notifyEnabled = true;
                this.disconnectStatus = DisconnectStatus.UNKNOWN;
                
                this.measureHandler = ConnectStep.FREE;
                this.state = DeviceState.FREE;
                
                BleSessionManager.getInstance().disconnect(gatt, this.deviceId, true);
            }else{
                DisconnectStatus status = DisconnectStatus.CANCEL;
                if(this.notifyEnabled){
                    String msg = "no permission to send disconnect request repeatedly, working status=" + state + "; flow=" + measureHandler + "; disconnect status="+ disconnectStatus + "; newstatus="+status;
                    printLogMessage(getPrintLogInfo(msg, 1));
                }else{
                    setWorking(false, "disconnect gatt");
                    printLogMessage(getPrintLogInfo("cancel gatt connection with status ="+status + "; current flow="+this.getFlowName(), 3));
                    notifyEnabled = true;
                    
                    BleSessionManager.getInstance().disconnect(gatt, this.deviceId, true);
                }
            }
        }
        
    }
    
    @Override
    protected void onWriteTimeout() {
         
     }

    public ConnectStep nextProtocolStep() {
        // Removes the step just finished and peeks the next, which stays queued until the
        // following call. Right after connect, callbackTask is already removed, so the first
        // remove does nothing. Example: steps [S1,S2,S3] give S1 at connect, then S2, S3 and null
        // from successive calls. measureHandler keeps the last step once null is returned.
        synchronized (this) {
            if(this.messageQueue != null){
                messageQueue.remove(callbackTask);
                
                callbackTask = (ActionEvent)messageQueue.peek();
                
                if(callbackTask == null || callbackTask.getStep() == null){
                    BleLogger.log(this,  "failed to get next protocol message from queue >> " + callbackTask, 1);
                    return null;
                }
                
                measureHandler = callbackTask.getStep();
                BleLogger.log(this,  (new StringBuilder("next step is :")).append(measureHandler).toString(), 3);
                return (ConnectStep) measureHandler;
            }else{
                callbackTask = null;
                measureHandler = null;
                BleLogger.log(this,  "failed to get next protocol message froma queue,is empty...", 1);
                return null;
            }
           
        }
    }
    
    public BleCommand nextResponsePacket() { 
        // Hands out resultQueue entries one at a time in the same way: the previously returned
        // packet is removed, and the new head is returned but left in the queue. Removing a packet
        // no longer in the queue has no effect, so the first call after new packets are queued
        // returns the head. An empty queue resets operation to null.
        synchronized (this) {
            if(resultQueue == null || resultQueue.size() <= 0){
                operation = null;
                BleLogger.log(this,  "Done,no next response package to write,is over ....", 1);
                return null;
            }else{
                resultQueue.remove(operation); 
                operation = (BleCommand)resultQueue.peek();
                 
                if(operation != null){
                    BleLogger.log(this,  "next response package is :" + operation.toString(), 3);
                    return operation;
                } 
                operation = null;
                
                BleLogger.log(this,  "Done,no next response package to write ....", 1);
                return null;
            } 
        } 
    }
    
    public DeviceUpgradeStatus getDeviceUpgradeStatus(){
        // Looks this session up in DeviceManager by logTag instead of using this instance. It
        // answers only for a worker whose connect state is CONNECTED_SUCCESS and returns null
        // otherwise.
        DeviceWorker runnable = DeviceManager.getInstance().getWorker(this.logTag);
        if (runnable == null) {
            return null;
        }
        
        if(runnable.getConnectState() != DeviceConnectState.CONNECTED_SUCCESS){
            return null;
        }
        
        return runnable.getUpgradeStatus();
    }

    /**
     * An upgrade session's entry points, which its manager calls: connect to the device (by its
     * BluetoothDevice or its address) to run the step queue in the given state, cancel the
     * upgrade, and set the manager that hears the session's status.
     */
    public abstract void connect(BluetoothDevice device, Queue messageQueue, boolean autoConnect, DeviceState state);

    public abstract void connectByAddress(String address, Queue messageQueue, DeviceState state);

    public abstract void cancelUpgrade();

    public abstract void setCallback(DeviceCallback callback);
}
