/*
 * Turns GATT events for one BmpDeviceSession into session actions. Service discovery, a finished
 * read or enable, and the time-sync write each move the session's ConnectStep workflow on through
 * nextStep() and handleWorkflowStep(). Reads and notifications are decoded and forwarded to the
 * session's event or push callback. The callback keeps only the session reference and works on
 * that session's fields: battery, deviceInfo, currentStep and characteristicsEnabled. After an
 * unrequested disconnect it either gives the device back through onProtocolBound, once
 * checkReconnectLimit returns false, or it closes GATT, frees the session and schedules
 * reconnectTask after 5000 ms.
 */
package com.calrovia.ble.connection.session;

import android.util.Log;

import com.calrovia.ble.bean.BloodPressureData;
import com.calrovia.ble.bean.BloodPressureFeature;
import com.calrovia.ble.bean.bmp.BMPErrorData;
import com.calrovia.ble.bean.bmp.MeasurementTimeInterval;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.gatt.info.GattServiceInfo;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.device.BatteryUuids;
import com.calrovia.ble.device.BloodPressureUuids;
import com.calrovia.ble.config2.GattUuids;
import com.calrovia.ble.protocol.worker.ConnectStateListener;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.broadcast.BloodPressureParser;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.UUID;

class BmpDeviceCallback extends ConnectStateListener{
	final BmpDeviceSession device;

	BmpDeviceCallback(BmpDeviceSession sesstion){
		this.device = sesstion;
	}
    @Override
	public void onDeviceReady(String address) {
    	// Delegates to resetConnection, the same call reconnect() makes before it reconnects.
    	device.resetConnection();
	}
    @Override
	public void onConnectStateChanged(String address, DeviceConnectState connectState) {
    	// The session gets the state first, so the listener can hear of the disconnect before the
    	// cleanup or reconnect decision below.
    	this.device.handleConnectState(connectState);
    	if(DeviceConnectState.DISCONNECTED == connectState){
    		// A disconnect the session asked for only stops timers, since REQUEST skips
    		// notifyDisconnect, and then disconnects GATT; no reconnect follows.
    		if(device.isDisconnectRequested()){
    			this.device.disconnectWithStatus(DisconnectStatus.REQUEST);
    			this.device.disconnectGatt();
             } else
             {
            	 int maxCount = 3;
         		 int maxWaitTime =2;
        		 // These are the same limits reconnect() uses, 3 and 2; a false result is handled
        		 // by cancelling the reconnect.
        		 boolean isReconnectLimit  = this.device.checkReconnectLimit(maxCount, maxWaitTime);
                 if(!isReconnectLimit)
                 {
         			String message = "resume scan device["+device.macAddress+"] ;lastCacheTime:"+device.getLastCacheTime();
         			device.printLogMessage(device.getGeneralLogInfo(device.macAddress,message,LogEventType.Cancel_Reconnect,null,true));
         			device.disconnectWithStatus(DisconnectStatus.REQUEST);
         			device.disconnectGatt();
         		    device.getEventCallback().onProtocolBound(device.deviceInfo, device);
                    return;
                 }
                 // Without an open gatt nothing is scheduled, and deviceState keeps its current
                 // value.
                 if(device.gatt != null)
                 {
                     device.closeGatt();
     				 EventReporter.getInstance().report(device.macAddress,LogEventType.Abnormal_Disconnect,true, device.getSessionInfo(), null);
     				 // FREE is needed because connect() rejects any other deviceState, and
     				 // reconnect() ends in connect().
     				 device.deviceState = DeviceState.FREE;
    				 long delayMillis = 5000L;
    				 device.handler.postDelayed(device.reconnectTask, delayMillis);
    			 }
             }
        } 
	}
    @Override
	public void onServicesDiscovered(GattServiceInfo serviceInfo) {
    	this.device.handleConnectState(DeviceConnectState.CONNECTED_SUCCESS);
    	this.device.handleWorkflowStep(device.nextStep());
	}
    @Override
	public void onDataReceived(UUID serviceUUID, UUID characteristicUUID,
			byte[] data, CharacteristicWriteType writeType) {
    	// During the time sync, any onDataReceived event counts as the time write finishing; the
    	// payload is not inspected.
    	if(this.device.currentStep== ConnectStep.SYNCING_DEVICE_TIME){
    		this.device.handleWorkflowStep(device.nextStep());
    	}else if(serviceUUID.equals(BloodPressureUuids.BMPCustomService)){
    		// A write on the custom service is reported as the profile of its characteristic; an
    		// unmatched characteristic reports UNKNOWN.
    		PacketProfile profile = PacketProfile.UNKNOWN;
    		if(characteristicUUID.equals(BloodPressureUuids.BMPMeasurementDelete)){
    			profile = PacketProfile.BMP_PUSH_MEASUREMENT_DELETE;
    		}
    		if(characteristicUUID.equals(BloodPressureUuids.BMPMeasurementGetLatest)){
    			profile = PacketProfile.BMP_PUSH_MEASUREMENT_LATEST;
    		}
    		if(characteristicUUID.equals(BloodPressureUuids.BMPMeasurementTimeInterval)){
    			profile = PacketProfile.BMP_PUSH_MEASUREMENT_TIME_INTERVAL;
    		}
    		this.device.getPushCallback().onPacketProfileChanged(this.device.macAddress, profile);
    	}
	}
    @Override
	public void onCharacteristicStatus(CharacteristicStatus status,boolean success, UUID serviceUUID, UUID characteristicUUID) {
    	if(CharacteristicStatus.READ_DONE == status){
    		this.device.handleWorkflowStep(device.nextStep());
    		// Device-info listeners are told only after the next step has been started.
    		if(GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUUID))this.device.getEventCallback().onDeviceInfoReceived(this.device.deviceInfo);
    	}else if(CharacteristicStatus.ENABLE_DONE == status){
    		this.device.characteristicsEnabled=true;
			this.device.handleWorkflowStep(device.nextStep());
    	}
	}
    @Override
	public void onDeviceInfoRead(UUID serviceUUID, UUID characteristicUUID, byte[] result) {
		if (GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUUID)){
			// Serial-number reads and a null characteristic UUID are not passed to
			// handleDeviceInfo.
			if(characteristicUUID!=null&&!characteristicUUID.equals(GattUuids.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID)){
				this.device.handleDeviceInfo(serviceUUID, characteristicUUID, result);
			}
		}
		else if (BloodPressureUuids.FEATURE.equals(characteristicUUID))
        {
			BloodPressureFeature feature = new BloodPressureFeature(result);
			Log.e("LS-BLE", "Blood Pressure Feature >> "+feature.toString());
        }
		else if (BatteryUuids.BATTERY_LEVEL.equals(characteristicUUID))
        {
			if(result!=null){
				Log.e("LS-BLE", "Blood Pressure Battery >> "+ByteFormatter.toHexString(result));
				// Only the first byte is kept, as an unsigned value; onNotifyData copies it into
				// each parsed measurement.
				this.device.battery =ByteFormatter.toUnsigned(result[0]);
			}
        }else if (BloodPressureUuids.BMPMeasurementTimeInterval.equals(characteristicUUID))
        {
			if(result!=null){
				MeasurementTimeInterval interval = new MeasurementTimeInterval(result);
				 this.device.getEventCallback().onDeviceDataReceived(this.device.deviceInfo,interval);
			}
        }
		// Every read result, whatever its characteristic, advances the session's send queue.
		this.device.sendNext();
	}

	@Override
	public void onNotifyData(UUID serviceUUID, UUID characteristicUUID,byte[] data) {
		if (serviceUUID.equals(BloodPressureUuids.BMPCustomService)){
			// Error notifications are decoded into BMPErrorData; any other custom-service
			// notification is forwarded as a hex string without decoding.
			if(characteristicUUID.equals(BloodPressureUuids.BMPMeasurementErrorData)){
    			BMPErrorData errorData = new BMPErrorData(data);
    			this.device.getEventCallback().onDeviceDataReceived(this.device.deviceInfo, errorData);
    		}else{
    			String hexData = ByteFormatter.toHexString(data);
    			this.device.getEventCallback().onDeviceDataReceived(this.device.deviceInfo, hexData);
    		}
		}else{
    		 // Notifications from any other service are parsed as blood pressure measurements and
    		 // tagged with the broadcast ID and the last battery value read, which stays 0 if no
    		 // battery read has happened.
    		 BloodPressureData newData=BloodPressureParser.parseBloodPressure(data);
    		 newData.setBroadcastId(this.device.deviceInfo.getBroadcastID());
    		 newData.setBattery(this.device.battery);
    		 this.device.getEventCallback().onDeviceDataReceived(this.device.deviceInfo,newData);
    	}
		
	}
	
	
}
