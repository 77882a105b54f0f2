package com.calrovia.ble.bean;

/**
 * Whether a weight scale vibrates and speaks when it measures.
 */
public class VibrationVoice {
	private boolean vibration;
	private boolean voice;

	public void setVibration(boolean vibration) {
		this.vibration = vibration;
	}

	public void setVoice(boolean voice) {
		this.voice = voice;
	}

	/** The function setting command: [0x41, vibration 1/0, voice 1/0]. */
	public byte[] getBytes() {
		return new byte[] { BleGattUuids.DOWNLOAD_INFORMATION_DISPLAY_AND_FUNCTION_COMMAND,
				(byte) (vibration ? 1 : 0), (byte) (voice ? 1 : 0) };
	}
}
