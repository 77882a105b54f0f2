/*
 * Adapts Android GATT callbacks to a BleDeviceManager by writing straight into that manager's
 * fields and calling its handlers. Every callback that touches the queue or connection state is
 * synchronized on this instance, so those callbacks never overlap. The read, write, descriptor and
 * RSSI callbacks first remove the manager's current message from eventQueue and then log. The
 * read, write and notification callbacks pass their result to the manager inside a finally block,
 * so the manager is notified even when parsing throws, in which case the UUIDs or data may be
 * null. Connection changes are split between handleConnected and handleDisconnected. After a
 * descriptor write, the next queued message may be started.
 */
package com.calrovia.ble.gatt.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.gatt.info.BaseGattCallback;
import com.calrovia.ble.gatt.info.GattMessage;
import com.calrovia.ble.gatt.info.GattServiceInfo;
import com.calrovia.ble.core.BleSessionManager;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;

import java.util.UUID;

/**
 * gatt回调
 */
class GattCallback extends BaseGattCallback {
	
	/**btManager对象*/
	final BleDeviceManager manager;
	
	/**
	 * 构造方法
	 * @param manager btManager对象
	 */
	GattCallback(BleDeviceManager manager) {
		super();
		// The manager is shared mutable state: these callbacks assign its gatt, currentGatt,
		// gattServiceInfo, lastConnectTime and waitingReply fields and modify its eventQueue.
		this.manager=manager;
	}
	
    @Override
    public void onGattMessage(BluetoothGatt gatt, String operatingMsg) {
        // manager.gatt is the instance that onConnectionStateChange later compares incoming
        // callbacks against.
        manager.gatt=gatt;
        manager.updateGatt(gatt);
    }

	/**
	 * gatt message
	 * @param message
	 */
	@Override
	public void onMessage(String message) {
		manager.logInfo(message);
	}
	
	/**
	 * on warning message callback
	 * @param warning
	 */
	@Override
	public void onWarning(String warning) {
		manager.logError(warning);
	}
	
	/**
	 * gatt onConnectionStateChange
	 */
	@Override
	public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState){
		// A callback with a null gatt, device or address is ignored completely: nothing is logged
		// and neither connect nor disconnect handling runs.
		if(gatt!=null && gatt.getDevice()!=null && gatt.getDevice().getAddress()!=null){
			// currentGatt always follows the latest callback, even when it differs from
			// manager.gatt.
			manager.currentGatt = gatt;
			String macAddress= UuidFormatter.format(gatt, status, newState, gatt.getDevice().getAddress());
			manager.printLogMessage(manager.getSupperLogInfo(manager.logTag, macAddress, LogEventType.Connect_State_Change, null, true));
			
			// A mismatch between the stored gatt and the reporting one is only logged as
			// Program_Exception; handling continues with the reporting gatt.
			if(manager.gatt!=null && !manager.gatt.equals(gatt)){
				String warning="gatt exception,createObj="+UuidFormatter.format(manager.gatt)+"; thisObj="+UuidFormatter.format(gatt);
				manager.printLogMessage(manager.getGeneralLogInfo(manager.logTag, warning, LogEventType.Program_Exception, null, true));
			}
			
			// Only the exact pair GATT_SUCCESS with STATE_CONNECTED counts as connected; for
			// example, status 133 with STATE_CONNECTED, or status 0 with STATE_DISCONNECTED, both
			// go to handleDisconnected.
			if(status==BluetoothGatt.GATT_SUCCESS && newState==BluetoothProfile.STATE_CONNECTED){
				// The connect time is stored in epoch milliseconds before handleConnected runs.
				manager.lastConnectTime = System.currentTimeMillis();
				BleDeviceManager.handleConnected(manager, gatt, status, newState);
			}else {
				BleDeviceManager.handleDisconnected(manager, gatt, status, newState);
			}
		}
	}
	
	/**
	 * gatt onServicesDiscovered
	 */
	@Override
	public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
		// With a null gatt or a non-success status, prepareServices is skipped and the manager
		// gets a null service info.
		if (gatt != null && status==BluetoothGatt.GATT_SUCCESS) {
			manager.currentGatt = gatt;
			// Each successful discovery replaces the previous GattServiceInfo with one built from
			// the gatt's current service list.
			manager.gattServiceInfo = new GattServiceInfo(gatt.getServices());
			BleDeviceManager.prepareServices(manager);
			// If preparation leaves discovery flagged as failed, the result is passed on without
			// the Discover_Service report or the session manager notice.
			if(manager.gattServiceInfo.getDiscoveredSucceed()==false){
				manager.onServicesResult(gatt, status, manager.gattServiceInfo);
				return;
			}
			String message="service{"+UuidFormatter.formatServices(manager.gattServiceInfo.getGattServices())+"}; "+"status="+status;
			EventReporter.getInstance().report(manager.logTag, LogEventType.Discover_Service, true, message, null);
			// The session manager is told about the discovery before the manager's own result
			// callback runs.
			BleSessionManager.getInstance().onServicesDiscovered(manager.deviceAddress);
			manager.onServicesResult(gatt, status, manager.gattServiceInfo);
		}else {
			manager.onServicesResult(gatt, status, null);
		}
	}
	
	/**
	 * gatt onCharacteristicRead
	 */
	@Override
	public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,int status) {
		//解析读回调
		UUID journeyServiceUUID=null;UUID journeyCharUUID=null;byte[] data=null;
		// If getValue returns null, data.length throws and the catch branch logs the failure
		// instead; onReadResult still runs with null data.
		try {
			//从事件缓存清除
			manager.eventQueue.remove(BleDeviceManager.getCurrentMessage(manager));
			data=characteristic.getValue();
			journeyCharUUID=characteristic.getUuid();
			journeyServiceUUID=characteristic.getService().getUuid();
			
			String message=new StringBuilder().append("onRead=").append(ByteFormatter.toHexString(data)).append("; ")
			.append("length=").append(data.length).append("; ")
			.append("from=").append(UuidFormatter.format(journeyServiceUUID)).append("[").append(UuidFormatter.format(journeyCharUUID)).append("]; ")
			.append("status=").append(status).toString();
			manager.printLogMessage(manager.getSupperLogInfo(manager.logTag, message,LogEventType.Read_Character, null, true));
			
		} catch (Exception e) {
			e.printStackTrace();
			String message="failed to read characteristic,excepetion >> "+e.toString()+" ; data="+ByteFormatter.toHexString(data);
			manager.printLogMessage(manager.getSupperLogInfo(manager.logTag, message,LogEventType.Read_Character, null, true));
		}finally{
			// The finally block guarantees that a read result always reaches the manager, with
			// null UUIDs if the characteristic or its service could not be read.
			manager.onReadResult(journeyServiceUUID, journeyCharUUID, data);
		}
	}
	
	/**
	 * gatt onCharacteristicChanged
	 */
	@Override
	public synchronized void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
		byte[] data = null;UUID serviceUUID = null;UUID characteristicUUID = null;
		try{
			data = characteristic.getValue();
			characteristicUUID = characteristic.getUuid();
			serviceUUID = characteristic.getService().getUuid();
			// Null or empty data returns before waitingReply is cleared, but the finally block
			// still passes it to onChangedResult.
			if(data==null || data.length==0){
				manager.printLogMessage(manager.getGeneralLogInfo(manager.logTag, "failed to get characteristic data....",LogEventType.Gatt_Message, null, true));
				return;
			}
			//收到回调则修改等待状态
			manager.waitingReply = false;
			String message = ByteFormatter.toHexString(data);
			BleLogger.log(this, "onChanged=" + message + "; length=" + data.length + "; from="+ UuidFormatter.format(characteristicUUID),3);
			// A notification from a gatt other than currentGatt gets that gatt's identifier
			// wrapped around the reported hex, while the earlier log line keeps the plain hex.
			if(manager.currentGatt != null && gatt != null && !manager.currentGatt.equals(gatt)){
			    message = UuidFormatter.format(gatt) + "{" + message + "}" ;
			}
			// Status is always passed as 0 here; the Receive_Data event is reported only when the
			// manager reports that it handled the data.
			boolean isFound = manager.handleReceivedData(characteristicUUID, 0, data);
			if (isFound) {
				EventReporter.getInstance().report(manager.logTag, LogEventType.Receive_Data, true, message, UuidFormatter.format(characteristicUUID));
			}
		} catch (Exception e) {
			e.printStackTrace();
			String message="failed to get characteristic data,has exception >> "+e.toString();
			manager.printLogMessage(manager.getGeneralLogInfo(manager.logTag, message, LogEventType.Gatt_Message, null, true));
		} finally {
			manager.onChangedResult(serviceUUID, characteristicUUID, data);
		}
	}
	
	/**
	 * gatt onDescriptorWrite
	 */
	@Override
	public synchronized void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		// The action is read from the current message before that message is removed, and stays
		// UNKNOWN when there is no current message.
		CharacteristicStatus action=CharacteristicStatus.UNKNOWN;
		if (BleDeviceManager.getCurrentMessage(manager) != null){
			action=BleDeviceManager.getCurrentMessage(manager).getAction();
		}
		//从事件缓存清除
		manager.eventQueue.remove(BleDeviceManager.getCurrentMessage(manager));
		String message;UUID serviceUUID=null;UUID characteristicUUID=null;
		try {
			serviceUUID=descriptor.getCharacteristic().getService().getUuid();
			characteristicUUID=descriptor.getCharacteristic().getUuid();
			message=new StringBuilder().append("characteristic=").append(UuidFormatter.format(serviceUUID)).append("[").append(UuidFormatter.format(characteristicUUID)).append("]; ")
			.append("action=").append(UuidFormatter.formatStatus(action)).append("; ")
			.append("status=").append(status).toString();
			manager.printLogMessage(manager.getSupperLogInfo(manager.logTag, message,LogEventType.Gatt_Message, null, true));
			// An exception from resolving the UUIDs skips handleDescriptorResult; the queue is
			// still advanced in the finally block.
			BleDeviceManager.handleDescriptorResult(manager, action, serviceUUID, characteristicUUID);
		} catch (Exception e) {
			message="on descriptor write has exception >>"+e.toString();
			manager.printLogMessage(manager.getSupperLogInfo(manager.logTag, message,LogEventType.Program_Exception, null, true));
		}finally {
			// The next queued message is started here only when it is neither a characteristic
			// read nor a characteristic write, so those two actions are never started from this
			// callback.
			GattMessage nextMessage=manager.pollMessage(false);
			if(nextMessage!=null){
				if(CharacteristicStatus.READ_CHARACTERISTIC!=nextMessage.getAction() && CharacteristicStatus.WRITE_CHARACTERISTIC!=nextMessage.getAction()){
					manager.sendNext();
				}
			}
		}
	}
	
	/**
	 * gatt onCharacteristicWrite
	 */
	@Override
	public  synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		//解析写回调
		CharacteristicWriteType type=CharacteristicWriteType.UNKNOWN;
		UUID serviceUUID=null;UUID characteristicUUID=null;byte[] data=null;
		try {
			// The write type comes from the current message's data packet and stays UNKNOWN if
			// there is no message or no packet.
			if(BleDeviceManager.getCurrentMessage(manager)!=null && BleDeviceManager.getCurrentMessage(manager).getDataPacket()!=null) {
				type=BleDeviceManager.getCurrentMessage(manager).getDataPacket().getPacketFormat();
			}
            //从事件缓存清除
			manager.eventQueue.remove(BleDeviceManager.getCurrentMessage(manager));
			data=characteristic.getValue();
			// Logged at level 3 with the manager's status text, before the UUIDs are read.
			manager.printLogMessage(manager.getPrintLogInfo("write success with status >> "+manager.getStatusText()+"; data="+ByteFormatter.toHexString(data), 3));
			characteristicUUID=characteristic.getUuid();
			serviceUUID=characteristic.getService().getUuid();
		} catch (Exception e) {
			e.printStackTrace();
			String message="faield to parse write characteristic callback,has exception >> "+e.toString();
			manager.printLogMessage(manager.getGeneralLogInfo(manager.logTag, message, LogEventType.Write_Response, null, true));
		}finally {
			// Runs even after an exception, so onWriteResult can receive null UUIDs or data
			// together with the captured type.
			manager.onWriteResult(serviceUUID, characteristicUUID, data, type);
		}
	}
	
	/**
	 * gatt onReadRemoteRssi
	 */
	@Override
	public  synchronized void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status){
		//从事件缓存清除并清空
		manager.eventQueue.remove(BleDeviceManager.getCurrentMessage(manager));
		// After the current message is removed, the whole queue is cleared, so any pending events
		// are dropped when an RSSI result arrives.
		manager.eventQueue.clear();
		// Falls back to the manager's logTag as the source when the gatt or its device is null.
		String journeyAddress=manager.logTag;
		if(gatt!=null && gatt.getDevice()!=null){
			journeyAddress=gatt.getDevice().getAddress();
		}
		String content="rssi="+rssi+"; obj="+UuidFormatter.format(gatt)+"; from["+journeyAddress+"]";
		manager.printLogMessage(manager.getGeneralLogInfo(journeyAddress, content,LogEventType.Operating_Msg, null, true));
	}
	
}
