package com.calrovia.ble.bean.constant;

/**
 * The app a phone notification comes from. The value is the 2-byte app id sent to the band; OTHER
 * sends the AppMessage's own app id instead.
 */
public enum MessageType {
	UNKNOWN(0),
	WECHAT(1),
	LINE(2),
	GMAIL(3),
	WHATSAPP(4),
	SE_WELLNESS(5),
	KAKAO(6),
	QQ(7),
	FACEBOOK(8),
	TWITTER(9),
	TIANRUIHEALTH(10),
	WOWGOHEALTH(11),
	ICARE(12),
	INSTAGRAM(13),
	OTHER(14);

	private final int value;

	private MessageType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
