/*
 * Wraps a pushed step count as a device message whose payload is the command byte from its packet
 * profile followed by the step value.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PacketProfile;

/**
 * 主动推送步数信息
 *
 */
public class ActiveMinutes extends DeviceMessage{
	private int step;//状态步数;
	
	public ActiveMinutes(int step)
	{
		this.step = 130;
		this.setStep(step);
		this.cmd =this.getCmd();
	}

	@Override
	public int getCmd() {
		return PacketProfile.PUSH_ACTIVE_MINUTES.getCommndValue();
	}

	@Override
	public byte[] getData()
	{
		// Each value is cast to one byte, so a step of 300 is sent as 44.
		return new byte[] { (byte) cmd ,(byte) step };
	}


	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	@Override
	public String toString() {
		return "ActiveMinutes [step=" + step + "]";
	}
}
