/*
 * Packs a reminder's commands into BLE packets and cuts long byte arrays into fixed-size chunks.
 * formatKReminders sorts the commands largest first and fills payloads of up to 105 bytes. It
 * prefixes each payload with the reminder's 4-byte header, flagged 1 on every packet but the last;
 * mergeBytes joins the header and payload.
 */
package com.calrovia.ble.bean.kchiing;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class KReminderUtils {
	

	/**
	 * 格式化数据 每个包前4个字节为包头，命令数据最大105个字节，不够，新增包
	 * @param kReminder
	 * @return
	 */
	public static List formatKReminders(KReminder kReminder) {
		// Returns null rather than an empty list when there is nothing to pack.
		if (kReminder == null || kReminder.getReminderCommands() == null) {
			return null;
		}
		ByteBuffer byteBuffer = ByteBuffer.allocate(KReminder.PACKET_MAX_SIZE); // 分配105字节
		List list = new ArrayList();
		int len = 0;
		List commands = kReminder.getReminderCommands();
		// Sorts the caller's list in place, largest first, because KReminderCommand compares by
		// data size; commands of equal size keep their order.
		Collections.sort(commands,
				Collections.reverseOrder());
		Iterator iterator = commands.iterator();
		while (iterator.hasNext()) {
			KReminderCommand reminderCommand = (KReminderCommand) iterator.next();
			byte[] datas = reminderCommand.getData();
			len += datas.length;
			// 如果已大于105字节部分
			if (len > KReminder.PACKET_MAX_SIZE) {
				// Example: commands of 60, 50 and 20 bytes: 60 fits, 110 overflows, so the 60-byte
				// payload goes out with flag 1 and the 50-byte command starts the next buffer.
				list.add(mergeBytes(kReminder.getPacketHeader(1), Arrays.copyOf(byteBuffer.array(), byteBuffer.position())));
				byteBuffer = ByteBuffer.allocate(KReminder.PACKET_MAX_SIZE);
				byteBuffer.put(datas);
				len = 0 + datas.length;
			} else {
				byteBuffer.put(datas);
			}
		}
		// The last or only packet carries flag 0 and is emitted even when its payload is empty.
		list.add(mergeBytes(kReminder.getPacketHeader(0),
				Arrays.copyOf(byteBuffer.array(), byteBuffer.position())));
		return list;
	}
	
	public static byte[] mergeBytes(byte[] first, byte[] second) {
		byte[] dataBytes = first;
		byte[] contentBytes = second;
		// If either array is null the first one is returned unchanged, which may itself be null.
		if (dataBytes == null || contentBytes == null) {
			return dataBytes;
		}
		byte[] packetData = new byte[dataBytes.length + contentBytes.length];
		System.arraycopy(dataBytes, 0, packetData, 0, dataBytes.length);
		System.arraycopy(contentBytes, 0, packetData, dataBytes.length,
				contentBytes.length);
		return packetData;
	}

	public static List splitData(byte[] data, int size) {
		if (data == null || data.length <= 0) {
			return null;
		}
		List list = new ArrayList<byte[]>();
		int len = data.length;
		if (len > size) {
			int pos = 0;
			// Example: 250 bytes in chunks of 103 give 103, 103 and a 44-byte remainder; an exact
			// multiple ends with a full chunk, never an empty one.
			while (pos < len - size) {
				byte[] cbyte = new byte[size];
				System.arraycopy(data, pos, cbyte, 0, size);
				list.add(cbyte);
				pos += size;
			}
			byte[] cbyte = new byte[len - pos];
			System.arraycopy(data, pos, cbyte, 0, cbyte.length);
			list.add(cbyte);
		} else {
			// Data no longer than size is returned as the same array, not a copy.
			list.add(data);
		}
		return list;
	}

}
