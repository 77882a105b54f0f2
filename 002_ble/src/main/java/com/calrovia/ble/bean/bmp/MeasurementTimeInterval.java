/*
 * Holds the nap and night schedule, the measuring intervals, the display state and the auto-send
 * flag, and serializes them as the payload of the time-interval push command. Callers fill the
 * fields through the setters, then read getCmd and getData to build the message. displayState has
 * no default, so it must be set before getData or that call throws a NullPointerException.
 */
package com.calrovia.ble.bean.bmp;

import com.calrovia.ble.bean.DeviceMessage;
import com.calrovia.ble.bean.constant.PacketProfile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class MeasurementTimeInterval extends DeviceMessage {
	private int napDuration;
	private int napStartHour;
	private int napStartMin;
	private int nightDuration;
	private int nightStartHour;
	private int nightStartMinute;

	/**
	 * Night intervals of time for the cuff to be measured in minutes
	 */
	private int nightIntervalMin;

	/**
	 * Day intervals of time for the cuff to be measured in minutes
	 */
	private int dayIntervalMin;

	private BMPDisplayState displayState;
	private boolean autoSendData;
	
	@Override
	public int getCmd() {
		return PacketProfile.BMP_PUSH_MEASUREMENT_TIME_INTERVAL.getCommndValue();
	}

	@Override
	public byte[] getData() {
		// The little-endian layout has 16 bytes: a 4-byte nap duration, the nap hour and minute, a
		// 4-byte night duration, the night hour and minute, the night interval, the day interval,
		// the display code and the auto-send flag.
		ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
		// Durations go out as whole little-endian ints, e.g. 90 becomes 5A 00 00 00.
		b.putInt(napDuration);
		b.put((byte) napStartHour);
		b.put((byte) napStartMin);
		b.putInt(nightDuration);
		b.put((byte) nightStartHour);
		b.put((byte) nightStartMinute);
		// Interval minutes are cut to one byte, so values above 255 wrap; e.g. 300 is sent as 44.
		b.put((byte) nightIntervalMin);
		b.put((byte) dayIntervalMin);
		b.put((byte) displayState.getStatus());
		b.put((byte)((autoSendData == true) ? 1 : 0));
		// The buffer holds 20 bytes but only 16 are written, so copying up to the position drops
		// the four unused trailing zeros.
		return Arrays.copyOf(b.array(), b.position());
	}

	public int getDayIntervalMin() {
		return dayIntervalMin;
	}

	public BMPDisplayState getDisplayState() {
		return displayState;
	}

	public int getNapDuration() {
		return napDuration;
	}

	public int getNapStartHour() {
		return napStartHour;
	}

	public int getNapStartMin() {
		return napStartMin;
	}

	public int getNightDuration() {
		return nightDuration;
	}

	public int getNightIntervalMin() {
		return nightIntervalMin;
	}

	public int getNightStartHour() {
		return nightStartHour;
	}

	public int getNightStartMinute() {
		return nightStartMinute;
	}

	public boolean isAutoSendData() {
		return autoSendData;
	}

	public void setAutoSendData(boolean autoSendData) {
		this.autoSendData = autoSendData;
	}

	public void setDayIntervalMin(int dayIntervalMin) {
		this.dayIntervalMin = dayIntervalMin;
	}

	public void setDisplayState(BMPDisplayState displayState) {
		this.displayState = displayState;
	}

	public void setNapDuration(int napDuration) {
		this.napDuration = napDuration;
	}

	public void setNapStartHour(int napStartHour) {
		this.napStartHour = napStartHour;
	}

	public void setNapStartMin(int napStartMin) {
		this.napStartMin = napStartMin;
	}

	public void setNightDuration(int nightDuration) {
		this.nightDuration = nightDuration;
	}

	public void setNightIntervalMin(int nightIntervalMin) {
		this.nightIntervalMin = nightIntervalMin;
	}

	public void setNightStartHour(int nightStartHour) {
		this.nightStartHour = nightStartHour;
	}

	public void setNightStartMinute(int nightStartMinute) {
		this.nightStartMinute = nightStartMinute;
	}
}
