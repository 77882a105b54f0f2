/*
 * Base for reminders sent to the device under command 0xB4. getReminderCommands turns the fields
 * into tag-length-value commands keyed by tag and part number, splitting text into 103-byte pieces
 * so each command fits a 105-byte payload. KReminderUtils.formatKReminders packs these behind the
 * 4-byte header from getPacketHeader. setPacketCmdData stores the packed bytes, and getData
 * returns them while status is set, or only a header otherwise.
 */
package com.calrovia.ble.bean.kchiing;

import android.annotation.SuppressLint;

import com.calrovia.ble.bean.DeviceMessage;
import com.calrovia.ble.sleep.ByteFormatter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("DefaultLocale")
public abstract class KReminder extends DeviceMessage
{
	
	/**
	 * Payload room per packet after the 4-byte header.
	 */
	public static final int PACKET_MAX_SIZE = 105;
	
	/**
	 * PACKET_MAX_SIZE less the tag and length bytes each command carries.
	 */
	public static final int CONTENT_MAX_SIZE = 103;
	
	public static final int CMD = 0xB4;
	
	/**
	 * 闹铃时间
	 */
	public static final int CMD_REMINDER_TIME = 0xA0;
	
	/**
	 * 提醒图标索引
	 */
	public static final int CMD_REMINDER_ICON = 0xA1;

	/**
	 * 提醒标题
	 */
	public static final int CMD_REMINDER_TITLE = 0xA2;

	/**
	 * 提醒内容
	 */
	public static final int CMD_REMINDER_CONTENT = 0xA3;

	/**
	 * 约会时间
	 */
	public static final int CMD_APPOINTMENT_TIME = 0xA4;

	/**
	 * 约会地址
	 */
	public static final int CMD_APPOINTMENT_LOCATION = 0xA5;

	/**
	 * 倒计时长
	 */
	public static final int CMD_COUNTDOWN_TIME = 0xA6;

	/**
	 * 稍后提醒的时间
	 */
	public static final int CMD_SNOOZE_TIME = 0xA7;

	/**
	 * 震动的时长
	 */
	public static final int CMD_VIBRATION_TIME = 0xA8;

	/**
	 * 重复属性
	 */
	public static final int CMD_REPEAT_MODE = 0xA9;


	/**
	 * Its code fills the upper bits of header byte 3.
	 */
	protected KReminderType type;
	/**
	 * 索引值
	 */
	protected int reminderIndex;
	
	/**
	 * Sets bit 0 of header byte 1; when false, getData sends only the header.
	 */
	protected boolean status;
	
	/**
	 * 标题
	 */
	protected String title;
	
	/**
	 * 内容
	 */
	protected String description;
	
	/**
	 * 闹铃时间
	 */
	protected long remindTime;
	
	/**
	 * Sent as a 3-byte icon command only when positive.
	 */
	protected int iconIndex;
	
	/**
	 * 震动时长
	 */
	protected int vibrationLength;
	
	/**
	 * 是否加入日程表
	 */
	protected boolean joinAgenda;
	
	/**
	 * 重复设置
	 */
	protected KRepeatSetting repeatSetting;
	
	/**
	 * Sets bit 4 of header byte 1; both constructors start it as true.
	 */
	protected boolean totalStatus ;
	
	public KReminder()
	{
		cmdlists = new ArrayList<KReminderCommand>();
		totalStatus = true;
	}

	public KReminder(KReminderType type)
	{
		this.type = type;
		cmdlists = new ArrayList<KReminderCommand>();
		totalStatus = true;
	}

	/**
	 * Skips null or empty data and a zero tag; the key is the tag as two hex digits plus the part
	 * number, e.g. tag 0xA2, part 2 gives "A2[2]".
	 */
	private void appendMapValue(int cmd, byte[] data, int index)
	{
		if (data == null || data.length == 0 || cmd == 0)
		{
			return;
		}
		KReminderCommand reminderCommand = new KReminderCommand(
				String.format("%02X[%d]", cmd, index), data);
		cmdlists.add(reminderCommand);
	}

	@Override
	public int getCmd()
	{
		return CMD;
	}

	public byte[] getContentBytes(byte[] data)
	{
		if (data == null || data.length == 0)
		{
			return null;
		}
		byte[] bytes = new byte[data.length + 2];
		bytes[0] = (byte) CMD_REMINDER_CONTENT;
		bytes[1] = (byte) data.length;
		System.arraycopy(data, 0, bytes, 2, data.length);
		return bytes;
	}

	@Override
	public byte[] getData()
	{
		// With status false the reminder is sent as its header alone, with the more-packets flag
		// clear.
		if(!status){
			return getPacketHeader(0);
		}
		// Returns what setPacketCmdData last stored, null until it is called.
		return this.cmdDatas;
	}

	public String getDescription()
	{
		return description;
	}

	public int getIconIndex()
	{
		return iconIndex;
	}

	public byte[] getIconIndexBytes()
	{
		if (this.iconIndex > 0)
		{
			// Tag, length 1, then the index as one byte, so values above 255 keep only their low
			// byte.
			return new byte[] { (byte) CMD_REMINDER_ICON, 1, (byte) this.iconIndex };
		}
		return null;
	}

	public byte[] getPacketHeader(int isMoreThenOnePackage)
	{
		// Example: totalStatus and status true, reminderIndex 3, type Simple, joinAgenda false,
		// flag 0 give B4 11 03 10.
		byte[] datas = new byte[4];
		datas[0] = (byte) getCmd();
		datas[1] = (byte) ((this.totalStatus?0x01 << 4:0x00)|(this.status?0x01:0x00));
		datas[2] = (byte) this.reminderIndex;
		// Byte 3: bit 2 means more packets follow, bit 3 is joinAgenda, bits 4 and up hold the
		// type code; only the low 8 bits survive the cast.
		datas[3] = (byte) ((this.joinAgenda?0x01 << 3:0x00) | (this.type.getStatus() << 4) | (isMoreThenOnePackage << 2));
		return datas;
	}

	public long getRemindTime()
	{
		return remindTime;
	}

	public byte[] getRemindTimeBytes()
	{
		if (remindTime > 0)
		{
			// Six bytes: tag, length and room for four time bytes, so the time's hex form must fit
			// in four bytes.
			byte[] bytes = new byte[6];
			byte[] remindTimeBytes = ByteFormatter.hexToBytes(Long.toHexString(remindTime));
			bytes[0] = (byte) CMD_REMINDER_TIME;
			bytes[1] = (byte) remindTimeBytes.length;
			System.arraycopy(remindTimeBytes, 0, bytes, 2, remindTimeBytes.length);
			return bytes;
		}
		return null;
	}

	public List getReminderCommands()
	{
		// A new list on each call keeps repeated calls from duplicating commands; the order here
		// is repeat, icon, title, content, vibration, remind time, but formatKReminders later
		// reorders by size.
		cmdlists = new ArrayList<KReminderCommand>();
		// 重复设置
		if (repeatSetting != null)
		{
			byte[] repeatSettings = repeatSetting.toBytes();
			appendMapValue(CMD_REPEAT_MODE, repeatSettings, 1);
		}
		// 图标索引
		if (iconIndex > 0)
		{
			appendMapValue(CMD_REMINDER_ICON, this.getIconIndexBytes(), 1);
		}
		// 标题
		if (this.title != null)
		{
			byte[] titleBytes = KReminder.toBytes(this.title);
			// Length is counted and split in UTF-8 bytes, so a multibyte character may straddle
			// two pieces; pieces become title parts numbered from 1.
			if (titleBytes != null && titleBytes.length > CONTENT_MAX_SIZE)
			{
				List<byte[]> bytesArrlist = KReminderUtils.splitData(titleBytes, CONTENT_MAX_SIZE);
				int index = 1;
				for (byte[] bytes : bytesArrlist)
				{
					appendMapValue(CMD_REMINDER_TITLE, this.getTitleBytes(bytes), index);
					index++;
				}
			}
			else
			{
				appendMapValue(CMD_REMINDER_TITLE, this.getTitleBytes(titleBytes), 1);
			}
		}
		// 描述
		if (this.description != null)
		{
			byte[] descriptionBytes = KReminder.toBytes(this.description);
			// Same splitting as the title, giving content parts numbered from 1.
			if (descriptionBytes != null && descriptionBytes.length > CONTENT_MAX_SIZE)
			{
				List<byte[]> bytesArrlist = KReminderUtils.splitData(descriptionBytes, CONTENT_MAX_SIZE);
				int index = 1;
				for (byte[] bytes : bytesArrlist)
				{
					appendMapValue(CMD_REMINDER_CONTENT, this.getContentBytes(bytes), index);
					index++;
				}
			}
			else
			{
				appendMapValue(CMD_REMINDER_CONTENT, this.getContentBytes(descriptionBytes), 1);
			}
		}

		// 震动时长
		if (this.vibrationLength > 0)
		{
			appendMapValue(CMD_VIBRATION_TIME, this.getVibrationLengthBytes(), 1);
		}
		// 提醒时间
		if (this.remindTime > 0)
		{
			appendMapValue(CMD_REMINDER_TIME, this.getRemindTimeBytes(), 1);
		}
		return cmdlists;
	}

	public int getReminderIndex()
	{
		return reminderIndex;
	}

	public KRepeatSetting getRepeatSetting()
	{
		return repeatSetting;
	}

	public String getTitle()
	{
		return title;
	}

	public byte[] getTitleBytes(byte[] data)
	{
		if (data == null || data.length == 0)
		{
			return null;
		}
		byte[] bytes = new byte[data.length + 2];
		bytes[0] = (byte) CMD_REMINDER_TITLE;
		bytes[1] = (byte) data.length;
		System.arraycopy(data, 0, bytes, 2, data.length);
		return bytes;
	}

	public KReminderType getType()
	{
		return type;
	}
	
	public int getVibrationLength()
	{
		return vibrationLength;
	}

	public byte[] getVibrationLengthBytes()
	{
		if (this.vibrationLength > 0)
		{
			return new byte[] { (byte) CMD_VIBRATION_TIME, 1, (byte) this.vibrationLength };
		}
		return null;
	}

	public boolean isJoinAgenda()
	{
		return joinAgenda;
	}

	public boolean isStatus()
	{
		return status;
	}

	public boolean isTotalStatus()
	{
		return totalStatus;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setIconIndex(int iconIndex)
	{
		this.iconIndex = iconIndex;
	}

	public void setJoinAgenda(boolean joinAgenda)
	{
		this.joinAgenda = joinAgenda;
	}

	public void setPacketCmdData(byte[] cmdDatas)
	{
		this.cmdDatas = cmdDatas;
	}

	public void setRemindTime(long remindTime)
	{
		this.remindTime = remindTime;
	}

	public void setReminderIndex(int reminderIndex)
	{
		this.reminderIndex = reminderIndex;
	}

	public void setRepeatSetting(KRepeatSetting repeatSetting)
	{
		this.repeatSetting = repeatSetting;
	}

	public void setStatus(boolean status)
	{
		this.status = status;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setTotalStatus(boolean totalStatus)
	{
		this.totalStatus = totalStatus;
	}

	public void setType(KReminderType type)
	{
		this.type = type;
	}

	public void setVibrationLength(int vibrationLength)
	{
		this.vibrationLength = vibrationLength;
	}

	/**
	 * UTF-8 bytes of the text, or null for null or empty text and on an encoding failure.
	 */
	public static byte[] toBytes(String data)
	{
		if (data == null || data.length() == 0)
		{
			return null;
		}
		try
		{
			byte[] datas = data.getBytes("utf-8");
			return datas;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 指令数据
	 */
	private byte[] cmdDatas;

	/**
	 * 获取复杂命令数据包的集合
	 */
	private List cmdlists;
	
	

}
