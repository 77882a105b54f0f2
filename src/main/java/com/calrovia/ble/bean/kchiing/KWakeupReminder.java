/*
 * A silent-wakeup reminder that adds a snooze length to the base reminder's commands.
 */
package com.calrovia.ble.bean.kchiing;

import java.util.List;

public class KWakeupReminder extends KReminder {
	private int snoozeLength;

	public KWakeupReminder() {
		super(KReminderType.SilentWakeup);
	}

	public int getSnoozeLength() {
		return snoozeLength;
	}

	public void setSnoozeLength(int snoozeLength) {
		this.snoozeLength = snoozeLength;
	}

	@Override
	public String toString() {
		return "KWakeupReminder [snoozeLength=" + snoozeLength + ", reminderIndex=" + reminderIndex + ", status="
				+ status + ", iconIndex=" + iconIndex + ", title=" + title + ", description=" + description
				+ ", remindTime=" + remindTime + ", vibrationLength=" + vibrationLength + ", joinAgenda=" + joinAgenda
				+ ", repeatSetting=" + repeatSetting + ", totalStatus=" + totalStatus + "]";
	}

	/**
	 * Appends a three-byte command (0xA7, 0x01 and the snooze length) with index "A7[1]" to the
	 * superclass list, so formatKReminders packs it with the rest; the cast keeps only the low
	 * eight bits, so 300 is sent as 44.
	 */
	@Override
	public List<KReminderCommand> getReminderCommands() {
		List<KReminderCommand> commands = super.getReminderCommands();
		byte[] value = new byte[3];
		value[0] = (byte) 0xA7;
		value[1] = 0x01;
		value[2] = (byte)snoozeLength;
		String commandIndex = String.format("%02X[%d]", 0xA7, 1);
		commands.add(new KReminderCommand(commandIndex, value));
		return commands;
	}
	
	
}
