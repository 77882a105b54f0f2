/*
 * Builds a two-byte push message for the device: the first byte is the active-minutes command code
 * and the second is the step value passed to the constructor.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PacketProfile;

/**
 * 活动时长推送
 */

public class ActiveMinutes extends DeviceMessage
{

	public ActiveMinutes(int step)
	{
		setStep(step);
		this.cmd = getCmd();
	}

	private int step  = 82+48;
	
	@Override
	public int getCmd()
	{
		return PacketProfile.PUSH_ACTIVE_MINUTES.getCommndValue();
	}

	public int getStep()
	{
		return step;
	}

	public void setStep(int step)
	{
		this.step = step;
	}

	@Override
	public String toString()
	{
		return "ActiveMinutes [step=" + step + "]";
	}

	@Override
	public byte[] getData()
	{
		byte[] cmds = new byte[2];
		cmds[0] = (byte) cmd ;
		// Only the low 8 bits of step are sent, so a step of 300 goes out as 44 (300 - 256).
		cmds[1] = (byte) step ;
		return cmds;
	}
}
