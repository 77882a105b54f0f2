package com.calrovia.ble.upgrade;

import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import com.calrovia.ble.gatt.DeviceWorker;
import com.calrovia.ble.stubs.SimulatedBleDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** What the upgrade tests share: firmware files they write, and waiting for the upgrade's threads. */
public final class FirmwareFiles {

	private FirmwareFiles() {
	}

	/** The image as Intel HEX: data records of 16 bytes from address 0, then the end-of-file record. */
	public static File writeIntelHex(File folder, String name, byte[] image) throws IOException {
		StringBuilder text = new StringBuilder();
		for (int address = 0; address < image.length; address += 16) {
			int length = Math.min(16, image.length - address);
			int sum = length + (address >> 8) + (address & 0xFF);
			text.append(String.format(Locale.ENGLISH, ":%02X%04X00", length, address));
			for (int i = address; i < address + length; i++) {
				text.append(String.format(Locale.ENGLISH, "%02X", image[i] & 0xFF));
				sum += image[i] & 0xFF;
			}
			text.append(String.format(Locale.ENGLISH, "%02X\n", -sum & 0xFF));
		}
		text.append(":00000001FF\n");
		return write(folder, name, text.toString());
	}

	public static File write(File folder, String name, String text) throws IOException {
		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes(StandardCharsets.US_ASCII));
		out.close();
		return file;
	}

	/**
	 * Runs the main looper and the worker's, and has the device (when given) answer the writes
	 * made meanwhile, until all is still and done holds: the file loader and the frame writes
	 * run on threads of their own. At most two seconds.
	 */
	static void settle(DeviceWorker worker, SimulatedBleDevice device, BooleanSupplier done) throws InterruptedException {
		for (int round = 0; round < 400; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			HandlerThread thread = worker == null ? null : worker.handlerThread;
			if (thread != null) {
				shadowOf(thread.getLooper()).idle();
			}
			if (device != null && device.acknowledgeWrites() > 0) {
				continue;
			}
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(5);
		}
		throw new AssertionError("the upgrade did not get there");
	}
}
