package com.calrovia.ble.message;

import com.calrovia.ble.bean.AppMessage;
import com.calrovia.ble.bean.constant.MessageType;
import com.calrovia.ble.message.notify.PhoneMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The phone messages last pushed to devices, one for each app id, so that a message a device
 * failed to take can be sent again.
 */
public class PhoneMessageManager {

	private static final PhoneMessageManager INSTANCE = new PhoneMessageManager();

	private final Map<Integer, PhoneMessage> messages = new ConcurrentHashMap<Integer, PhoneMessage>();

	public static PhoneMessageManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Keeps the message as the latest of its app, under the app id its packet carries to the
	 * device: the AppMessage's own id for OTHER, else the value of its MessageType.
	 */
	public void putPhoneMessage(PhoneMessage message) {
		AppMessage appMessage = message.getAppMessage();
		int appId = MessageType.OTHER == appMessage.getType() ? appMessage.getAppId() : appMessage.getType().getValue();
		messages.put(appId, message);
	}

	/** The latest message pushed for the app id, or null. */
	public PhoneMessage getPhoneMessage(int appId) {
		return messages.get(appId);
	}
}
