/*
 * Holds a reminder's repeat rule and encodes it as the tag-length-value block KReminder sends
 * under tag 0xA9. toBytes writes a fixed 11-byte part (tag, length, expiration date, weekday mask,
 * repeat type code, three bytes of value). It then appends the type-specific tail from
 * getRepeatDataBytes and patches the length byte last. getWeekDaysValue turns the weekday list
 * into a bit mask.
 */
package com.calrovia.ble.bean.kchiing;

import com.calrovia.ble.bean.constant.WeekDay;
import com.calrovia.ble.telephony.ByteUtils;

import java.util.Iterator;
import java.util.List;

public class KRepeatSetting {

	/**
	 * 重复类型
	 */
	private KRepeatType repeatType;

	/**
	 * 重复类型对应value
	 */
	private int value;

	/**
	 * 重复时间集合
	 */
	private List multiRemindTimes;

	/**
	 * 重复的天
	 */
	private List weekDays;

	/**
	 * 开始时间
	 */
	private long startTime;

	/**
	 * 结束时间
	 */
	private long endsTime;

	/**
	 * 日期
	 */
	private long expirationDate;
	

	/**
	 * 构造方法 
	 */
	public KRepeatSetting(KRepeatType repeatType, int value) {
		this.repeatType = repeatType;
		this.value = value;
	}

	/**
	 * Builds the type-specific tail: for Numbers with at least one time, four bytes per remind
	 * time; for Minutes, eight bytes of start then end time, with four zero bytes for either that
	 * is not positive; otherwise a single zero byte, so the tail is never empty.
	 */
	private byte[] getRepeatDataBytes() {
		if (KRepeatType.Numbers == this.repeatType
				&& this.multiRemindTimes != null
				&& this.multiRemindTimes.size() > 0) {
			// Sized at four bytes per time, so each time's hex form must fit in four bytes for the
			// copies to stay in bounds.
			byte[] bytes = new byte[this.multiRemindTimes.size() * 4];
			Iterator iterator = multiRemindTimes.iterator();
			int pos = 0;
			while (iterator.hasNext()) {
				Long remindTme = (Long) iterator.next();
				byte[] datas = ByteUtils.hexStringToBytes(Long.toHexString(remindTme));
				System.arraycopy(datas, 0, bytes, pos, datas.length);
				pos += datas.length;
			}
			return bytes;
		} else if (KRepeatType.Minutes == this.repeatType) {
			byte[] bytes = new byte[8];
			int pos = 0;
			if (this.startTime > 0) {
				byte[] datas = ByteUtils.hexStringToBytes(Long.toHexString(startTime));
				System.arraycopy(datas, 0, bytes, pos, datas.length);
				pos += datas.length;
			} else {
				System.arraycopy(new byte[4], 0, bytes, pos, new byte[4].length);
				pos += 4;
			}
			if (this.endsTime > 0) {
				byte[] datas = ByteUtils.hexStringToBytes(Long.toHexString(endsTime));
				System.arraycopy(datas, 0, bytes, pos, datas.length);
				pos += datas.length;
			} else {
				System.arraycopy(new byte[4], 0, bytes, pos, new byte[4].length);
				pos += 4;
			}
			return bytes;
		} else {
			return new byte[1];
		}
	}

	public long getEndsTime() {
		return endsTime;
	}

	public long getExpirationDate() {
		return expirationDate;
	}

	public List getMultiRemindTimes() {
		return multiRemindTimes;
	}

	public KRepeatType getRepeatType() {
		return repeatType;
	}

	public long getStartTime() {
		return startTime;
	}

	public int getValue() {
		return value;
	}

	public List getWeekDays() {
		return weekDays;
	}

	public int getWeekDaysValue(List weekDays) {
		// Example: MONDAY and FRIDAY give 0x01 | 0x10 = 0x11; repeating a day changes nothing, and
		// a null or empty list gives 0.
		int binary = 0x00;
		if (weekDays != null && weekDays.size() > 0) {

			Iterator iterator = weekDays.iterator();
			while (iterator.hasNext()) {
				WeekDay weekDay = (WeekDay) iterator.next();
				switch (weekDay) {
				case MONDAY:
					binary |= 0x01;
					break;
				case TUESDAY:
					binary |= 0x02;
					break;
				case WEDNESDAY:
					binary |= 0x04;
					break;
				case THURSDAY:
					binary |= 0x08;
					break;
				case FRIDAY:
					binary |= 0x10;
					break;
				case SATURDAY:
					binary |= 0x20;
					break;
				case SUNDAY:
					binary |= 0x40;
					break;
				default:
					break;
				}
			}
		}
		return binary;
	}

	public void setEndsTime(long endsTime) {
		this.endsTime = endsTime;
	}

	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setMultiRemindTimes(List multiRemindTimes) {
		this.multiRemindTimes = multiRemindTimes;
	}

	public void setRepeatType(KRepeatType repeatType) {
		this.repeatType = repeatType;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setWeekDays(List weekDays) {
		this.weekDays = weekDays;
	}

	public byte[] toBytes() {
		// 约定开始
		int pos = 0;
		// Layout: byte 0 tag, byte 1 length, bytes 2 to 5 expiration date, byte 6 weekday mask,
		// byte 7 repeat type code, bytes 8 to 10 value.
		byte[] bytes = new byte[11];
		bytes[pos] = (byte) KReminder.CMD_REPEAT_MODE;
		// 保持 重复参数的长度
		pos++;
		bytes[pos] = 0;
		pos++;
		// A non-positive expiration date is sent as four zero bytes.
		if (this.expirationDate <= 0) {
			byte[] datas = new byte[4];
			System.arraycopy(datas, 0, bytes, pos, datas.length);
			pos += datas.length;

		} else {
			byte[] datas = ByteUtils.hexStringToBytes(Long.toHexString(expirationDate));
			System.arraycopy(datas, 0, bytes, pos, datas.length);
			pos += datas.length;
		}
		bytes[pos] = (byte) getWeekDaysValue(weekDays);
		pos++;
		bytes[pos] = (byte) this.repeatType.getRepeatType();
		pos++;
		if (KRepeatType.None == this.repeatType) {
			System.arraycopy(new byte[3], 0, bytes, pos, new byte[3].length);
			pos += new byte[3].length;
		} else {
			byte[] datas = ByteUtils.intToBytes(value);
			// The first byte of the intToBytes result is dropped; only the next three are kept.
			System.arraycopy(datas, 1, bytes, pos, 3);
			pos += 3;
		}
		byte[] datas = getRepeatDataBytes();
		// getRepeatDataBytes never returns null or empty, so this branch is always taken; the
		// length byte counts everything after tag and length. Example: Minutes gives 11 + 8 = 19
		// bytes and length 17, None gives 12 bytes and length 10.
		if (datas != null && datas.length > 0) {
			byte[] bs = new byte[datas.length + bytes.length];
			System.arraycopy(bytes, 0, bs, 0, bytes.length);
			System.arraycopy(datas, 0, bs, bytes.length, datas.length);
			bs[1] = (byte) (bs.length - 2);
			return bs;
		}
		bytes[1] = (byte) (bytes.length - 2);
		return bytes;
	}

	@Override
	public String toString() {
		return "KRepeatSetting [repeatType=" + repeatType + ", value=" + value + ", multiRemindTimes=" + multiRemindTimes + ", weekDays=" + weekDays + ", startTime=" + startTime
				+ ", endsTime=" + endsTime + ", expirationDate=" + expirationDate + "]";
	}

}
