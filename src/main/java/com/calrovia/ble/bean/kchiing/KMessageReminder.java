/*
 * A message reminder whose text is stored as the description, so KReminder sends it as content
 * commands (tag 0xA3).
 */
package com.calrovia.ble.bean.kchiing;

public class KMessageReminder extends KReminder {
	
	
	public KMessageReminder(String msg) {
		super(KReminderType.Message);
		this.setDescription(msg);
	}
	
	@Override
	public String toString() {
		return "KMessageReminder [message=" + description + ", reminderIndex=" + reminderIndex + ", status=" + status + ", type=" + type + ", timestamp=" + remindTime
				+ ", vibrationLength=" + vibrationLength + ", joinAgenda=" + joinAgenda + ", totalStatus=" + totalStatus + "]";
	}

	
}
