/*
 * Callbacks for what PacketHandler parses, each a no-op by default, so a subclass overrides only
 * the ones it needs; each receives the handler's MAC address.
 */
package com.calrovia.ble.broadcast;

import com.calrovia.ble.core.packet.Packet;

import java.util.Collection;

/**
 * 广播数据解析结果监听器
 *
 */
 public abstract class  ParseResultListener  {
	
	public void onLoginPacket(String macAddress,Packet packet){
		
	}
	
	public void onMeasurePacket(String macAddress,Packet packet){
		
	}
	/**
	 * Receives the raw values of the pending map when a message was left incomplete because a new
	 * first packet arrived.
	 */
	public void onPacketsBatch(String macAddress,Collection  packets){
		
	}
	
	public void onStringResult(String  macAddress,String data){
		
	}
	
	public void onAckPacket(String macAddress,Packet packet){
		
	}
	
	public void onSettingPacket(String macAddress,Packet packet){
		
	}
	
	public void onUserInfoPacket(String macAddress,Packet packet){
		
	}
	
	public void onInitPacket(String macAddress,Packet packet){
		
	}
	
	public void onObjectResult(String  macAddress,Object data){
		
	}
	public void onOtherPacket(String macAddress,Packet packet){}

}
