/*
 * Maps display codes 0 to 3 to states; getDisplayState returns TurnOff for any other code, so an
 * unknown byte reads as display off.
 */
package com.calrovia.ble.bean.bmp;

public enum BMPDisplayState {
	TurnOff(0),
	TurnOffInNightInterval(1),
	TurnOffInDayInterval(2),
	TurnOn(3);
	
	BMPDisplayState(int status){
		this.status=status;
	}
	private int status;	
	public int getStatus() {
		return status;
	}
	public static BMPDisplayState getDisplayState(int status){
		for(BMPDisplayState mode:BMPDisplayState.values()){
			if(mode.getStatus()==status) return mode;
		}
		return TurnOff;
	}
}
