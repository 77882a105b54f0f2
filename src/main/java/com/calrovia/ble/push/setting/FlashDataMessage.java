/*
 * Holds one flash record: start and end addresses as strings, a content string and its
 * FlashInfoType. Fields are only set through setters and read back only through toString.
 */
package com.calrovia.ble.push.setting;

import com.calrovia.ble.bean.constant.FlashInfoType;

/**
 * Flash数据消息对象定义
 */
public class FlashDataMessage {

	/**
	 * 起始地址
	 */
	private String startAddress;

	/**
	 * 结束地址
	 */
	private String endAddress;

	/**
	 * 内容信息
	 */
	private String content;

	/**
	 * Flash信息的类型
	 */
	private FlashInfoType type;

	public void setStartAddress(String startAddress) {
		this.startAddress = startAddress;
	}

	public void setEndAddress(String endAddress) {
		this.endAddress = endAddress;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setType(FlashInfoType type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// Unset fields print as "null", since string concatenation turns a null reference into
		// that word.
		return "FlashDataMessage [startAddress=" + startAddress
				+ ", endAddress=" + endAddress + ", content=" + content
				+ ", type=" + type + "]";
	}

}
