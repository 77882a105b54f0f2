/*
 * Abstract callback base in which every method is an empty no-op, so a subclass overrides only the
 * events it cares about and silently ignores the rest. Because no method is abstract, an anonymous
 * subclass with zero overrides still compiles and drops every event. The methods share no state,
 * and nothing in the class fixes the order in which they are called.
 */
package com.calrovia.ble.callback;

import com.calrovia.ble.bean.AppMessage;
import com.calrovia.ble.bean.BaseDeviceProperty;
import com.calrovia.ble.bean.BleScanResults;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.DeviceConfigState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.ManagerStatus;
import com.calrovia.ble.bean.constant.OperationCommand;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProductUserInfoType;
import com.calrovia.ble.protocol.handler.ProtocolHandler;
import com.calrovia.ble.state.BleStateManager;

import java.util.List;
import java.util.UUID;

public abstract class BleEventCallback {

	public void onManagerStatusChanged(BleStateManager bluetoothManager,ManagerStatus status)
	{
		
	}
	
	public void onDeviceConnectStateChanged(String macAddress,DeviceConnectState connectState,ProtocolHandler protocolHandler)
	{
		
	}
	
	public void  onDeviceInfoReceived(LsDeviceInfo deviceInfo)
	{
		
	}
	
	
	/**
	 * deviceList is a raw List, so its element type is unchecked and an override must cast each
	 * element itself.
	 */
	public void onDeviceListReceived(String macAddress,List deviceList)
	{
		
	}
	
	public void onDeviceCodeReceived(LsDeviceInfo deviceInfo,int code)
	{
		
	}
	
	public void onDeviceStatusReceived(LsDeviceInfo deviceInfo,int status)
	{
		
	}
	
	public void onOperationCommandReceived(String macAddress,OperationCommand command)
	{
		
	}

    public void onAddressReceived(String macAddress)
    {

    }
	
	public void onDeviceDisconnected(String macAddress)
	{
		
	}
	
	/**
	 * data arrives as a plain Object, so an override has to test its runtime type before using it.
	 */
	public void onDeviceDataReceived(LsDeviceInfo deviceInfo,java.lang.Object data)
	{
		
	}
	
	
	public void onPacketReceived(LsDeviceInfo deviceInfo,String macAddress,PacketProfile packetProfile)
	{
		
	}
	
	public void onCharacteristicChanged(LsDeviceInfo deviceInfo,String macAddress,UUID sid,UUID cid)
	{
		
	}

	
	public void onProtocolBound(LsDeviceInfo deviceInfo,ProtocolHandler protocolHandler)
	{
		
	}
	
	public void onCallerServiceStateChanged(String macAddress,CallerServiceState state)
	{
		
	}
	
	
	public void onUserInfoReceived(LsDeviceInfo deviceInfo,String macAddress,ProductUserInfoType infoType)
	{
		
	}
	
	public void onDevicePropertyReceived(LsDeviceInfo deviceInfo,BaseDeviceProperty deviceProperty,PacketProfile packetProfile)
	{
		
	}
	
	/**
	 * success is an int rather than a boolean, and its values are not constrained here.
	 */
	public void onDeviceConfigInfoReceived(String macAddress,DeviceConfigInfoType configInfoType,int success)
	{
		
	}

	public void onDeviceConfigStateChanged(LsDeviceInfo deviceInfo, DeviceConfigState deviceConfigState,int success)
	{
		
	}
	
	
	public void onProtocolStateChanged(ProtocolHandler protocolHandler,boolean isEnabled)
	{
		
	}
	
	/**
	 * progress is passed through unchanged, and no range is enforced by this base class.
	 */
	public void onDeviceUpgradeStatusChanged(ProtocolHandler protocolHandler,String macAddress,DeviceUpgradeStatus status,int progress)
	{
		
	}
	
	public void onCodeReceived(String macAddress,int code)
	{
		
	}
	
	public void onMessageReceived(String messageString)
	{
		
	}
	
	public void onDeviceBound(String macAddress,LsDeviceInfo deviceInfo)
	{
		
	}
	
	public void onScanResultsReceived(BleScanResults results)
	{
		
	}
	
	public void onReady()
	{
		
	}
	
	public void onStopped()
	{
		
	}
	
	/**
	 * Carries both macAddress and a separate mac string along with the service and characteristic
	 * UUIDs, and nothing here relates the two addresses.
	 */
	public void onRawDataReceived(String macAddress,byte[] data,UUID sid,UUID cid,String mac)
	{
		
	}

	public void onPacketProfileReceived(String macAddress, PacketProfile packetProfile,int command) {
		
	}
	
	public void onPacketProfileChanged(String deviceMac,PacketProfile packetProfile)
	{
		
	}
	
	public void onAppMessageReceived(String macAddress,AppMessage appMessage)
	{
		
	}
	
	/**
	 * configObj is untyped and comes with configInfoType alongside it, so an override must check
	 * the object's class before casting.
	 */
	public void onConfigObjectReceived(String macAddress,Object configObj,DeviceConfigInfoType  configInfoType)
	{
		
	}
}
