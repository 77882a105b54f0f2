/*
 * Maps each display state to its integer code; getDisplayState returns TurnOff for any unmatched
 * code, so unknown input reads as off.
 */
package com.calrovia.ble.bean.bmp;

public enum BMPDisplayState {
	TurnOff(0),
	TurnOffInNightInterval(1),
	TurnOffInDayInterval(2), 
	TurnOn(3);
	
	private int status;
	private BMPDisplayState(int status){
		this.status = status;
	}
	
	public static BMPDisplayState getDisplayState(int status){
		for(BMPDisplayState item:values()){
			if(item.getStatus() == status){
				return item;
			}
		}
		return TurnOff;
	}
	public int getStatus() {
		return status;
	}
}
