/*
 * Carries a BMP measurement schedule: nap and night windows, their measurement intervals, a
 * display state and an auto-send flag. The byte constructor decodes a device reply, and getData
 * encodes the same twelve-byte little-endian layout for sending, with getCmd naming the push
 * command. Each field is read or written by position, so the order must match in both places.
 */
package com.calrovia.ble.bean.bmp;

import com.calrovia.ble.bean.DeviceMessage;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.sleep.ByteFormatter;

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
	private int nightIntervalMin;
	private int dayIntervalMin;
	private BMPDisplayState displayState;
	private boolean autoSendData;
	
	/**
	 * Leaves displayState null, so setDisplayState must be called before getData or the encoding
	 * throws.
	 */
	public MeasurementTimeInterval(){
		
	}
	
	public MeasurementTimeInterval(byte[] data){
		// Null input or input shorter than 12 bytes returns with every field at its default and
		// displayState null; bytes after the twelfth are ignored.
		if(data==null||data.length<12) return;
		// Little-endian order puts the low byte first, so the bytes 0x3C 0x00 give a nap duration
		// of 60.
		ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // getShort is signed, so the bytes FF FF decode to -1 rather than 65535; the one-byte
        // fields pass through ByteFormatter.toUnsigned instead.
        this.napDuration = buf.getShort();
        this.napStartHour = ByteFormatter.toUnsigned(buf.get());
        this.napStartMin = ByteFormatter.toUnsigned(buf.get());
        this.nightDuration = buf.getShort();
        this.nightStartHour = ByteFormatter.toUnsigned(buf.get());
        this.nightStartMinute = ByteFormatter.toUnsigned(buf.get());
        this.nightIntervalMin = ByteFormatter.toUnsigned(buf.get());
        this.dayIntervalMin = ByteFormatter.toUnsigned(buf.get());
        this.displayState = BMPDisplayState.getDisplayState(ByteFormatter.toUnsigned(buf.get()));
        // Only a byte value of exactly 1 turns auto-send on; 2 or any other value reads as false.
        this.autoSendData = (ByteFormatter.toUnsigned(buf.get()) == 1)?true:false;
	}
	
	public int getNapDuration() {
		return napDuration;
	}

	public void setNapDuration(int napDuration) {
		this.napDuration = napDuration;
	}

	public int getNapStartHour() {
		return napStartHour;
	}

	public void setNapStartHour(int napStartHour) {
		this.napStartHour = napStartHour;
	}

	public int getNapStartMin() {
		return napStartMin;
	}

	public void setNapStartMin(int napStartMin) {
		this.napStartMin = napStartMin;
	}

	public int getNightDuration() {
		return nightDuration;
	}

	public void setNightDuration(int nightDuration) {
		this.nightDuration = nightDuration;
	}

	public int getNightStartHour() {
		return nightStartHour;
	}

	public void setNightStartHour(int nightStartHour) {
		this.nightStartHour = nightStartHour;
	}

	public int getNightStartMinute() {
		return nightStartMinute;
	}

	public void setNightStartMinute(int nightStartMinute) {
		this.nightStartMinute = nightStartMinute;
	}

	public int getNightIntervalMin() {
		return nightIntervalMin;
	}

	public void setNightIntervalMin(int nightIntervalMin) {
		this.nightIntervalMin = nightIntervalMin;
	}

	public int getDayIntervalMin() {
		return dayIntervalMin;
	}

	public void setDayIntervalMin(int dayIntervalMin) {
		this.dayIntervalMin = dayIntervalMin;
	}

	public BMPDisplayState getDisplayState() {
		return displayState;
	}

	public void setDisplayState(BMPDisplayState displayState) {
		this.displayState = displayState;
	}

	public boolean isAutoSendData() {
		return autoSendData;
	}

	public void setAutoSendData(boolean autoSendData) {
		this.autoSendData = autoSendData;
	}

	@Override
	public byte[] getData() {
		// Twenty bytes are allocated, but only the twelve written are returned, copied up to
		// position(). Each value is cut to its byte or short width, so an interval of 256 is sent
		// as 0.
		ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort((short)this.napDuration);
		buffer.put((byte)this.napStartHour);
		buffer.put((byte)this.napStartMin);
		buffer.putShort((short)this.nightDuration);
		buffer.put((byte)this.nightStartHour);
		buffer.put((byte)this.nightStartMinute);
		buffer.put((byte)this.nightIntervalMin);
		buffer.put((byte)this.dayIntervalMin);
		buffer.put((byte)this.displayState.getStatus());
		buffer.put((byte)(autoSendData?1:0));
		return Arrays.copyOf(buffer.array(),buffer.position());
	}

	@Override
	public int getCmd() {
		return PacketProfile.BMP_PUSH_MEASUREMENT_TIME_INTERVAL.getCommndValue();
	}
	
	@Override
	public String toString() {
		return "MeasurementTimeInterval [napDuration=" + napDuration
				+ ", napStartHour=" + napStartHour + ", napStartMin="
				+ napStartMin + ", nightDuration=" + nightDuration
				+ ", nightStartHour=" + nightStartHour + ", nightStartMinute="
				+ nightStartMinute + ", nightIntervalMin=" + nightIntervalMin
				+ ", dayIntervalMin=" + dayIntervalMin + ", displayState="
				+ displayState + ", autoSendData=" + autoSendData + "]";
	}

}
