package com.calrovia.ble.business.upgrade.file;

import android.os.Handler;
import android.os.Looper;

import com.calrovia.ble.core.log.BleLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Reads a firmware file in the background and hands its image to the callback, cut into frames
 * of one GATT write each. A .hex file is Intel HEX, decoded to the flat image from its lowest
 * address to its highest (gaps 0xFF); any other file is the image as it is. The callback runs on
 * the looper of the thread that called loadFile (the main looper when it has none), once a load;
 * a newer load or cancel drops the result of an older one.
 */
public class FirmwareFileLoader {

	/** Bytes a frame: one write at the default ATT MTU of 23. */
	public static final int FRAME_SIZE = 20;

	private final FirmwareFileCallback callback;
	private int loadNumber;

	public FirmwareFileLoader(FirmwareFileCallback callback) {
		this.callback = callback;
	}

	public synchronized void loadFile(final File file, final String tag) {
		final int number = ++loadNumber;
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		final Handler resultHandler = new Handler(looper);
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] image = null;
				String error = null;
				try {
					image = readImage(file);
				} catch (IOException | IllegalArgumentException e) {
					error = e.getMessage();
				}
				final byte[] result = image;
				final String reason = error;
				resultHandler.post(new Runnable() {
					@Override
					public void run() {
						deliver(number, result, reason);
					}
				});
			}
		}, "FirmwareFileLoader[" + tag + "]").start();
	}

	/** The load running now, if any, calls back no more. */
	public synchronized void cancel() {
		loadNumber++;
	}

	private void deliver(int number, byte[] image, String error) {
		synchronized (this) {
			if (number != loadNumber) {
				return;
			}
		}
		if (image == null) {
			BleLogger.log(this, "failed to read firmware file: " + error, 1);
			callback.onFileParsed(0, null, 0, null, error);
			return;
		}
		List<byte[]> frames = new ArrayList<byte[]>();
		for (int start = 0; start < image.length; start += FRAME_SIZE) {
			frames.add(Arrays.copyOfRange(image, start, Math.min(start + FRAME_SIZE, image.length)));
		}
		callback.onFileParsed(image.length, frames, frames.size(), image, null);
	}

	static byte[] readImage(File file) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				content.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		if (content.size() == 0) {
			throw new IOException("firmware file is empty: " + file.getName());
		}
		if (!file.getName().toUpperCase(Locale.ENGLISH).endsWith(".HEX")) {
			return content.toByteArray();
		}
		return decodeIntelHex(new String(content.toByteArray(), StandardCharsets.US_ASCII));
	}

	/**
	 * Intel HEX: each line ":LLAAAATT<data>CC" (LL data bytes at offset AAAA, record type TT, CC
	 * making the line's bytes sum to 0). Types 00 data, 01 end of file, 02 and 04 the segment and
	 * linear base of the following offsets, 03 and 05 a start address (not part of the image).
	 */
	static byte[] decodeIntelHex(String text) {
		List<long[]> spans = new ArrayList<long[]>();
		List<byte[]> datas = new ArrayList<byte[]>();
		long base = 0;
		boolean ended = false;
		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length && !ended; i++) {
			String line = lines[i].trim();
			if (line.length() == 0) {
				continue;
			}
			byte[] record = parseRecord(line, i + 1);
			int length = record[0] & 0xFF;
			int offset = ((record[1] & 0xFF) << 8) | (record[2] & 0xFF);
			byte[] data = Arrays.copyOfRange(record, 4, 4 + length);
			if ((record[3] == 0x02 || record[3] == 0x04) && length != 2) {
				throw new IllegalArgumentException("line " + (i + 1) + ": an address record holds 2 bytes");
			}
			int value = length == 2 ? ((data[0] & 0xFF) << 8) | (data[1] & 0xFF) : 0;
			switch (record[3]) {
			case 0x00:
				spans.add(new long[] { base + offset, length });
				datas.add(data);
				break;
			case 0x01:
				ended = true;
				break;
			case 0x02:
				base = value * 16L;
				break;
			case 0x04:
				base = ((long) value) << 16;
				break;
			case 0x03:
			case 0x05:
				break;
			default:
				throw new IllegalArgumentException("line " + (i + 1) + ": unknown record type " + record[3]);
			}
		}
		if (!ended) {
			throw new IllegalArgumentException("no end-of-file record");
		}
		if (spans.isEmpty()) {
			throw new IllegalArgumentException("no data records");
		}
		long first = Long.MAX_VALUE;
		long end = 0;
		for (long[] span : spans) {
			first = Math.min(first, span[0]);
			end = Math.max(end, span[0] + span[1]);
		}
		byte[] image = new byte[(int) (end - first)];
		Arrays.fill(image, (byte) 0xFF);
		for (int i = 0; i < spans.size(); i++) {
			System.arraycopy(datas.get(i), 0, image, (int) (spans.get(i)[0] - first), datas.get(i).length);
		}
		return image;
	}

	/** The bytes of one record line, checked: count, length and checksum. */
	private static byte[] parseRecord(String line, int number) {
		if (line.charAt(0) != ':' || line.length() < 11 || line.length() % 2 == 0
				|| !line.substring(1).matches("[0-9a-fA-F]*")) {
			throw new IllegalArgumentException("line " + number + ": not an Intel HEX record");
		}
		byte[] record = new byte[(line.length() - 1) / 2];
		int sum = 0;
		for (int i = 0; i < record.length; i++) {
			record[i] = (byte) Integer.parseInt(line.substring(1 + i * 2, 3 + i * 2), 16);
			sum += record[i] & 0xFF;
		}
		if ((record[0] & 0xFF) + 5 != record.length) {
			throw new IllegalArgumentException("line " + number + ": length does not match its byte count");
		}
		if ((sum & 0xFF) != 0) {
			throw new IllegalArgumentException("line " + number + ": checksum error");
		}
		return record;
	}
}
