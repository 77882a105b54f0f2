/*
 * Holds one phone-app notification for display on a device: its app id, package, title, content
 * and MessageType. It also holds a flag for whether its write went through. Fields are set and
 * read through plain accessors, with no checks or defaults beyond Java's.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.MessageType;

/**
 * A notification of a phone app, to be shown on a device.
 */
public class AppMessage {
	private int appId;
	/**
	 * Starts false, as every boolean field does, until setWriteSuccess is called.
	 */
	private boolean writeSuccess;
	private String packageName;
	private String title;
	private String content;
	private MessageType type;

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public boolean isWriteSuccess() {
		return writeSuccess;
	}

	public void setWriteSuccess(boolean writeSuccess) {
		this.writeSuccess = writeSuccess;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public MessageType getType() {
		return type;
	}

	public void setType(MessageType type) {
		this.type = type;
	}
}
