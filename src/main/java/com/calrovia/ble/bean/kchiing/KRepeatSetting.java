/*
 * Holds a reminder's repeat rule and encodes it as a tagged byte record: tag 0xa9, a length byte,
 * four expiration bytes, a weekday bitmask, the repeat type code, three bytes of value, then
 * type-specific data. getWeekDaysValue builds the mask from the weekday list, and
 * getRepeatDataBytes supplies the trailing data: the remind times for Numbers, start and end times
 * for Minutes, and a single zero byte otherwise.
 */
package com.calrovia.ble.bean.kchiing;

import com.calrovia.ble.bean.constant.WeekDay;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.List;

public class KRepeatSetting {
	private KRepeatType repeatType;
	/**
	 * Written as three bytes for Numbers and Minutes, and ignored for None.
	 */
	private int value;
	private List<Long> multiRemindTimes;
	private List<WeekDay> weekDays;

	private long startTime;// 开始时间
	private long endsTime;// 结束时间
	private long expirationDate;

	public KRepeatSetting(KRepeatType repeatType, int value) {
		super();
		this.repeatType = repeatType;
		this.value = value;
	}

	public KRepeatType getRepeatType() {
		return repeatType;
	}

	public void setRepeatType(KRepeatType repeatType) {
		this.repeatType = repeatType;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public List<Long> getMultiRemindTimes() {
		return multiRemindTimes;
	}

	public void setMultiRemindTimes(List<Long> multiRemindTimes) {
		this.multiRemindTimes = multiRemindTimes;
	}

	public List<WeekDay> getWeekDays() {
		return weekDays;
	}

	public void setWeekDays(List<WeekDay> weekDays) {
		this.weekDays = weekDays;
	}

	/**
	 * ORs one bit per day, from Monday 0x01 up to Saturday 0x20 with Sunday 0x40, so repeated days
	 * change nothing; Monday, Wednesday and Sunday give 0x45, and a null or empty list gives 0.
	 */
	public int getWeekDaysValue(List<WeekDay> week) {
		if (week == null || week.size() <= 0) {
			return 0;
		}
		int value = 0;
		for (WeekDay weekDay : week) {
			switch (weekDay) {
			case SUNDAY:
				value |= 0x40;
				break;
			case MONDAY:
				value |= 0x01;
				break;
			case TUESDAY:
				value |= 0x02;
				break;
			case WEDNESDAY:
				value |= 0x04;
				break;
			case THURSDAY:
				value |= 0x08;
				break;
			case FRIDAY:
				value |= 0x10;
				break;
			case SATURDAY:
				value |= 0x20;
				break;
			default:
				break;
			}
		}
		return value;
	}

	@Override
	public String toString() {
		return "KRepeatSetting [repeatType=" + repeatType + ", value=" + value + ", multiRemindTimes="
				+ multiRemindTimes + ", weekDays=" + weekDays + ", startTime=" + startTime + ", endsTime=" + endsTime
				+ ", expirationDate=" + expirationDate + "]";
	}

	public byte[] toBytes() {
		byte[] value = new byte[11];
		int pos = 0;
		value[pos++] = (byte) 0xa9;
		value[pos++] = 0; // length
		// A zero or negative expirationDate is sent as four zero bytes.
		if (expirationDate <= 0) {
			byte[] fourBytes = new byte[] { 0, 0, 0, 0 };
			System.arraycopy(fourBytes, 0, value, pos, fourBytes.length);
			pos += fourBytes.length;
		} else {
			byte[] fourBytes = ByteFormatter.hexToBytes(Long.toHexString(expirationDate));
			System.arraycopy(fourBytes, 0, value, pos, fourBytes.length);
			pos += fourBytes.length;
		}
		value[pos++] = (byte) getWeekDaysValue(weekDays);
		value[pos++] = (byte) repeatType.getRepeatType();

		if (KRepeatType.None == repeatType) {
			byte[] temp = new byte[] { 0, 0, 0 };
			System.arraycopy(temp, 0, value, pos, temp.length);
			pos += temp.length;
		} else {
			// Takes the three bytes that follow the first byte of the ByteFormatter.intToBytes
			// result.
			System.arraycopy(ByteFormatter.intToBytes(this.value), 1, value, pos, 3);
			pos += 3;
		}

		// getRepeatDataBytes returns at least one byte, so the record is extended and the length
		// byte counts everything after the first two: None gives 12 bytes with length 10, Minutes
		// 19 with length 17, and Numbers with three times 23 with length 21.
		byte[] nl = getRepeatDataBytes();
		if (nl != null && nl.length > 0) {
			byte[] nv = new byte[value.length + nl.length];
			System.arraycopy(value, 0, nv, 0, value.length);
			System.arraycopy(nl, 0, nv, value.length, nl.length);
			nv[1] = (byte) (nv.length - 2);
			return nv;
		}
		value[1] = (byte) (value.length - 2);
		return value;
	}

	private byte[] getRepeatDataBytes() {
		// Numbers with a null or empty times list falls through to the single zero byte.
		if (KRepeatType.Numbers == repeatType && multiRemindTimes != null && multiRemindTimes.size() > 0) {
			byte[] temp = new byte[multiRemindTimes.size() * 4];
			int pos = 0;
			for (Long time : multiRemindTimes) {
				byte[] value = ByteFormatter.hexToBytes(Long.toHexString(time));
				System.arraycopy(value, 0, temp, pos, value.length);
				pos += value.length;
			}
			return temp;
		} else if (KRepeatType.Minutes == repeatType) {
			byte[] temp = new byte[8];
			int pos = 0;
			// A zero or negative time becomes four zero bytes, so the start time fills bytes 0 to
			// 3 and the end time bytes 4 to 7.
			if(startTime>0){
				byte[] value = ByteFormatter.hexToBytes(Long.toHexString(startTime));
				System.arraycopy(value, 0, temp, pos, value.length);
				pos += value.length;
			}else{
				byte[] fourBytes = new byte[] { 0, 0, 0, 0 };
				System.arraycopy(fourBytes, 0, temp, pos, fourBytes.length);
				pos += fourBytes.length;
			}
			if(endsTime>0){
				byte[] value = ByteFormatter.hexToBytes(Long.toHexString(endsTime));
				System.arraycopy(value, 0, temp, pos, value.length);
				pos += value.length;
			}else{
				byte[] fourBytes = new byte[] { 0, 0, 0, 0 };
				System.arraycopy(fourBytes, 0, temp, pos, fourBytes.length);
				pos += fourBytes.length;
			}
			return temp;
		}
		return new byte[] { 0 };
	}

	
	
	public long getEndsTime() {
		return endsTime;
	}

	public void setEndsTime(long endsTime) {
		this.endsTime = endsTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}
}
