/*
 * Checks how FirmwareFileLoader turns Intel HEX text into an image. Each case writes a file into a
 * temporary folder, loads it, waits for the loader's callback and compares one line built from
 * that callback's size, image bytes, frame count and error.
 */
package com.calrovia.ble.upgrade;

import static org.junit.Assert.assertEquals;

import com.calrovia.ble.business.upgrade.file.FirmwareFileCallback;
import com.calrovia.ble.business.upgrade.file.FirmwareFileLoader;
import com.calrovia.ble.sleep.ByteFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The firmware file rules the upgrade rests on: a file that is not a whole image gives no frames. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareFileLoaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<String> results = new ArrayList<String>();
	/**
	 * Each callback appends one line, "size hex-image frame-count error", so a rejected file reads
	 * as "0 null 0" followed by its message.
	 */
	private final FirmwareFileLoader loader = new FirmwareFileLoader(new FirmwareFileCallback() {
		@Override
		public void onFileParsed(int imageSize, List<byte[]> frames, int frameCount, byte[] image, String error) {
			results.add(imageSize + " " + ByteFormatter.toHexString(image) + " " + frameCount + " " + error);
		}
	});

	/**
	 * Clears the previous case's result, then lets settle run the main looper every 5 ms, for at
	 * most two seconds, until a result arrives; only the first result is returned.
	 */
	private String load(File file) throws InterruptedException {
		results.clear();
		loader.loadFile(file, "test");
		FirmwareFiles.settle(null, null, () -> !results.isEmpty());
		return results.get(0);
	}

	@Test
	public void aGapBetweenRecordsIsFilledWithFF() throws Exception {
		// A 4-byte record at address 0 and a 2-byte record at address 6 leave bytes 4 and 5
		// unwritten, so they come out as FF in an 8-byte image.
		assertEquals("8 01020304FFFFAABB 1 null",
				load(FirmwareFiles.write(folder.getRoot(), "gap.hex", ":0400000001020304F2\n:02000600AABB93\n:00000001FF\n")));
	}

	@Test
	public void aCorruptLineOrAnEmptyFileGivesNoImage() throws Exception {
		String good = ":0400000001020304F2\n";
		// The second record's bytes sum to 0x22, so its checksum would have to be DE, not DF.
		assertEquals("0 null 0 line 2: checksum error",
				load(FirmwareFiles.write(folder.getRoot(), "sum.hex", good + ":0400040005060708DF\n:00000001FF\n")));
		// This record stops after its four data bytes, with no checksum byte.
		assertEquals("0 null 0 line 1: length does not match its byte count",
				load(FirmwareFiles.write(folder.getRoot(), "short.hex", ":0400000001020304\n:00000001FF\n")));
		assertEquals("0 null 0 line 2: not an Intel HEX record",
				load(FirmwareFiles.write(folder.getRoot(), "text.hex", good + "0400040005060708DE\n:00000001FF\n")));
		// Only a data record, with no ":00000001FF" after it.
		assertEquals("0 null 0 no end-of-file record", load(FirmwareFiles.write(folder.getRoot(), "cut.hex", good)));
		assertEquals("0 null 0 firmware file is empty: empty.bin", load(FirmwareFiles.write(folder.getRoot(), "empty.bin", "")));
	}
}
