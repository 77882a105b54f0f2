package com.calrovia.ble.business.upgrade.file;

import java.util.List;

/**
 * Gets what FirmwareFileLoader read from a firmware file, once a load.
 */
public interface FirmwareFileCallback {

	/**
	 * The image is imageSize bytes (image), cut into frameCount frames of one GATT write each.
	 * When the file cannot be read, frames is null, the sizes 0 and error says why.
	 */
	void onFileParsed(int imageSize, List<byte[]> frames, int frameCount, byte[] image, String error);
}
