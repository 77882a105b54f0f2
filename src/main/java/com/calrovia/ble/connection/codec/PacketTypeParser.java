package com.calrovia.ble.connection.codec;

import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.util.profile.ProfileParser;

/**
 * The packet profile of an A6 packet's command (its first two bytes, as hex).
 */
public class PacketTypeParser {

	/** The profile of the command; EXCEPTION when the text is no command of 1 to 4 hex digits. */
	public static PacketProfile parse(String commandHex) {
		if (commandHex == null || !commandHex.matches("[0-9a-fA-F]{1,4}")) {
			return PacketProfile.EXCEPTION;
		}
		return ProfileParser.toPacketProfile(Integer.parseInt(commandHex, 16));
	}
}
