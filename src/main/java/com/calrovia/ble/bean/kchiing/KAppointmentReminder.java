/*
 * An appointment reminder that adds the appointment time and location to the commands KReminder
 * builds. getReminderCommands first takes the base list. It then appends a time command (tag 0xA4)
 * and one or more location commands (tag 0xA5), each laid out as tag, length and data and keyed
 * like "A5[1]". formatKReminders packs these together with the base commands.
 */
package com.calrovia.ble.bean.kchiing;

import com.calrovia.ble.sleep.ByteFormatter;

import java.util.List;

public class KAppointmentReminder extends KReminder {
	
	/**
	 * 约会时间
	 */
	private long appointTime;
	
	/**
	 * 约会地址
	 */
	private String location;
	
	
	
	public KAppointmentReminder(long appointTime) {
		// Type Appointment puts code 0 into the type bits of the packet header.
		super(KReminderType.Appointment);
		this.setAppointTime(appointTime);;
	}

	@Override
	public List getReminderCommands() {
		// The base call builds a fresh list each time, so these additions do not pile up across
		// calls.
		List commandList = super.getReminderCommands();
		// 约会时间
		if (appointTime > 0) {
			// Skipped when the time is zero or negative.
			byte[] appts = ByteFormatter.hexToBytes(Long.toHexString(appointTime));
			byte[] apptsLen = new byte[appts.length + 2];
			apptsLen[0] = (byte) CMD_APPOINTMENT_TIME;
			apptsLen[1] = (byte) appts.length;
			System.arraycopy(appts, 0, apptsLen, 2, appts.length);
			// Keyed by its own tag: the inherited cmd field is never set, which gave "00[1]".
			KReminderCommand kcommand = new KReminderCommand(String.format("%02X[%d]", CMD_APPOINTMENT_TIME, 1), apptsLen);
			commandList.add(kcommand);
		}
		// 约会地址
		if (location != null && location.length() > 0) {
			byte[] locationBytes = toBytes(location);
			// Locations longer than 103 UTF-8 bytes are cut into numbered pieces; with tag and
			// length each piece is at most 105 bytes, one full packet payload. Example: 250 bytes
			// give A5[1], A5[2], A5[3] of 105, 105 and 46 bytes.
			if (locationBytes != null && locationBytes.length > CONTENT_MAX_SIZE) {
				List<byte[]> bytesArrlist = KReminderUtils.splitData(locationBytes, CONTENT_MAX_SIZE);
				int index = 1;
				for (byte[] bytes : bytesArrlist) {
					byte[] locationLen = new byte[bytes.length + 2];
					locationLen[0] = (byte) CMD_APPOINTMENT_LOCATION;
					locationLen[1] = (byte) bytes.length;
					System.arraycopy(bytes, 0, locationLen, 2, bytes.length);
					KReminderCommand kcommand = new KReminderCommand(String.format("%02X[%d]", CMD_APPOINTMENT_LOCATION, index), locationLen);
					commandList.add(kcommand);
					index++;
				}
			} else {
				byte[] locationLen = new byte[locationBytes.length + 2];
				locationLen[0] = (byte) CMD_APPOINTMENT_LOCATION;
				locationLen[1] = (byte) locationBytes.length;
				System.arraycopy(locationBytes, 0, locationLen, 2, locationBytes.length);
				KReminderCommand kcommand = new KReminderCommand(String.format("%02X[%d]", CMD_APPOINTMENT_LOCATION, 1), locationLen);
				commandList.add(kcommand);
			}
		}
		return commandList;
	}

	public long getAppointTime() {
		return appointTime;
	}

	public void setAppointTime(long appointTime) {
		this.appointTime = appointTime;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	@Override
	public String toString() {
		return "KAppointmentReminder [appointTime=" + appointTime + ", location=" + location + ", reminderIndex=" + reminderIndex + ", status=" + status + ", title=" + title + ", description="
				+ description + ", remindTime=" + remindTime + ", vibrationLength=" + vibrationLength + ", joinAgenda=" + joinAgenda + ", repeatSetting=" + repeatSetting
				+ ", totalStatus=" + totalStatus + "]";
	}
	
	
}
