/*
 * Mutable carrier for one push: the target MAC, raw bytes, the PacketProfile type, a raw list of
 * values for that type, and optional phone-state and ANCS message objects. Setters store the
 * references they are given, and toString renders every field for debugging.
 */
package com.calrovia.ble.push.setting;

import com.calrovia.ble.bean.PhoneStateMessage;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.message.notify.PhoneMessage;

import java.util.Arrays;
import java.util.List;

/**
 * 基础的推送消息的类
 */
public class BasePushMessage {

	/**
	 * 推送数据的MAC地址
	 */
	private String pushMacAddress;

	/**
	 * 推送的二进制数据
	 */
	private byte[] pushData;

	/**
	 * 推送的数据类型
	 */
	private PacketProfile pushType;

	/**
	 * pushType类型对应的数据对象列表
	 */
	private List pushValues;

	/**
	 * 手机状态消息
	 */
	private PhoneStateMessage phoneStateMessage;

	/**
	 * ANCS消息数据对象
	 */
	private PhoneMessage ancsDataObj;

	public PhoneMessage getAncsDataObj() {
		return ancsDataObj;
	}

	public void setAncsDataObj(PhoneMessage ancsDataObj) {
		this.ancsDataObj = ancsDataObj;
	}

	public PhoneStateMessage getPhoneStateMessage() {
		return phoneStateMessage;
	}

	public void setPhoneStateMessage(PhoneStateMessage phoneStateMessage) {
		this.phoneStateMessage = phoneStateMessage;
	}

	public List getPushValues() {
		return pushValues;
	}

	public void setPushValues(List pushValues) {
		this.pushValues = pushValues;
	}

	/**
	 * The MAC has a setter but no getter; only toString reads it back.
	 */
	public void setPushMacAddress(String pushMacAddress) {
		this.pushMacAddress = pushMacAddress;
	}

	public byte[] getPushData() {
		return pushData;
	}

	/**
	 * The array is kept by reference, so later changes by the caller show up here and in toString.
	 */
	public void setPushData(byte[] pushData) {
		this.pushData = pushData;
	}

	public PacketProfile getPushType() {
		return pushType;
	}

	public void setPushType(PacketProfile pushType) {
		this.pushType = pushType;
	}

	/**
	 * 该方法用于输出调试信息
	 */
	@Override
	public String toString() {
		// Arrays.toString prints bytes as signed decimals, so 0xFF shows as -1; a null array or
		// field prints as "null".
		return "BasePushMessage [pushMacAddress=" + pushMacAddress
				+ ", pushData=" + Arrays.toString(pushData) + ", pushType="
				+ pushType + ", pushValues=" + pushValues
				+ ", phoneStateMessage=" + phoneStateMessage + ", ancsDataObj="
				+ ancsDataObj + "]";
	}

}
