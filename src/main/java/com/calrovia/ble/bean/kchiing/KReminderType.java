/*
 * Reminder kinds with the code that getPacketHeader shifts into the upper bits of header byte 3;
 * getReminderType maps a code back and returns Unknown for codes not listed.
 */
package com.calrovia.ble.bean.kchiing;

public enum KReminderType {
	
	/**
	 * 未知
	 */
	Unknown(0xFF),

	/**
	 * Appointment
	 */
	Appointment(0x00),

	/**
	 * Simple
	 */
	Simple(0x01),

	/**
	 * Message
	 */
	Message(0x02),
	
	/**
	 * SilentWakeup
	 */
	SilentWakeup(0x03);

	private int status;

	KReminderType(int status)
	{
		this.status = status;
	}

	public static KReminderType getReminderType(int status)
	{
		for (KReminderType type : KReminderType.values())
		{
			if (type.getStatus() == status)
				return type;
		}
		return KReminderType.Unknown;
	}

	public int getStatus()
	{
		return status;
	}
	
}
