package com.calrovia.ble.util.profile;

import com.calrovia.ble.bean.DeviceFeature;
import com.calrovia.ble.bean.WeightInitForA6;
import com.calrovia.ble.bean.constant.PacketProfile;

/**
 * Reads what an A6 scale tells about itself: its feature characteristic (A641), its init request,
 * and the packet profile of a command code.
 */
public class ProfileParser {

	/** The feature byte: bit 0 the scale can be bound, bit 1 unbound; null when nothing was read. */
	public static DeviceFeature parseFeature(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		return new DeviceFeature((data[0] & 0x01) != 0, (data[0] & 0x02) != 0);
	}

	/**
	 * The scale's init request, [command (2 bytes), flags, MTU]: flag bit 0 gives the scale's MTU,
	 * bits 1 to 3 ask the phone for its UTC time, time zone and time stamp. Null when shorter.
	 */
	public static WeightInitForA6 parseInitConfig(byte[] data) {
		if (data == null || data.length < 4) {
			return null;
		}
		int flags = data[2] & 0xFF;
		WeightInitForA6 config = new WeightInitForA6();
		if ((flags & 0x01) != 0) {
			config.setMtu(data[3] & 0xFF);
		}
		config.setSettingUtc((flags & 0x02) != 0);
		config.setSettingTimeZone((flags & 0x04) != 0);
		config.setSettingTimeStamp((flags & 0x08) != 0);
		return config;
	}

	/** The profile whose command code this is; UNKNOWN when none has it. */
	public static PacketProfile toPacketProfile(int code) {
		for (PacketProfile profile : PacketProfile.values()) {
			if (profile.getCommndValue() == code) {
				return profile;
			}
		}
		return PacketProfile.UNKNOWN;
	}
}
