/*
 * Cuts byte arrays into fixed-size pieces, joins a header onto a body, and packs a reminder's
 * commands into header-prefixed packets of at most 105 data bytes. formatKReminders takes the
 * reminder's commands, orders them, and calls mergeBytes to prefix each filled buffer.
 */
package com.calrovia.ble.bean.kchiing;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class KReminderUtils {

	public static List<byte[]> splitData(byte[] data, int unitSize) {
		if (data == null || data.length <= 0) {
			return null;
		}
		List<byte[]> nl = new ArrayList<byte[]>();
		int len = data.length;
		if (len > unitSize) {
			int index;
			// The loop stops while more than unitSize bytes remain, so the tail of 1 to unitSize
			// bytes is copied after it; 25 bytes in units of 10 gives 10, 10 and 5, and 20 bytes
			// gives 10 and 10.
			for (index = 0; index < len - unitSize; index = index + unitSize) {
				byte[] temp = new byte[unitSize];
				System.arraycopy(data, index, temp, 0, temp.length);
				nl.add(temp);

			}
			byte[] temp = new byte[len - index];
			System.arraycopy(data, index, temp, 0, temp.length);
			nl.add(temp);
		} else {
			// The input array itself is the only element, not a copy.
			nl.add(data);
		}
		return nl;
	}
	
	public static byte[] mergeBytes(byte[] header, byte[] data){
		// A null header yields null and a null body yields the header itself, so neither case
		// concatenates.
		if (header == null) {
			return header;
		}
		if (data == null) {
			return header;
		}
		int length = header.length + data.length;
		byte[] command = new byte[length];
		System.arraycopy(header, 0, command, 0, header.length);
		System.arraycopy(data, 0, command, header.length, data.length);
		return command;
	}
	
	public static List<byte[]> formatKReminders(KReminder fReminder) {
		if (fReminder == null || fReminder.getReminderCommands() == null) {
			return null;
		}
		int maxSize = 105;
		ByteBuffer buffer = ByteBuffer.allocate(maxSize);
		int currentSize = 0;

		List<byte[]> commandList = new ArrayList<byte[]>();
		// getReminderCommands builds a new list on every call, so the list sorted is the one packed;
		// sorting one result and packing another sent the entries unsorted.
		List<KReminderCommand> commands = fReminder.getReminderCommands();
		Collections.sort(commands, Collections.reverseOrder());
		for (KReminderCommand command : commands) {
			byte[] value = command.getData();
			currentSize += value.length;
			// A command that would push the buffer past 105 bytes flushes the buffered bytes as a
			// packet with header 1 and starts a new buffer with that command; commands of 60 then
			// 50 bytes give a 60-byte packet and a final 50-byte one. Each command must be at most
			// 105 bytes or put throws BufferOverflowException.
			if (currentSize > maxSize) {
				
				
				byte[] packet = mergeBytes(fReminder.getPacketHeader(1), Arrays.copyOf(buffer.array(), buffer.position()));
				commandList.add(packet);
				
				buffer = ByteBuffer.allocate(maxSize);
				currentSize = 0;
				buffer.put(value);
				currentSize += value.length;
				
			} else {
				buffer.put(value);
			}
		}
		// The last buffer goes out with header 0 even when there were no commands, so only the
		// final packet carries that header.
		byte[] alarmPacket = mergeBytes(fReminder.getPacketHeader(0), Arrays.copyOf(buffer.array(), buffer.position()));
		commandList.add(alarmPacket);
		
		return commandList;
	}

	

}
