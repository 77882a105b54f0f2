package com.calrovia.ble.core.gatt.record;

import java.util.ArrayList;
import java.util.List;

/**
 * The instant disconnects of a device, oldest first.
 */
public class ConnectionRecordQueue {

	private final List<ConnectionRecord> records = new ArrayList<ConnectionRecord>();

	public int size() {
		return records.size();
	}

	public void add(ConnectionRecord record) {
		records.add(record);
	}

	/** The record at index, 0 the oldest. */
	public ConnectionRecord get(int index) {
		return records.get(index);
	}

	/** The latest record, left in the queue; null when it is empty. */
	public ConnectionRecord peek() {
		return records.isEmpty() ? null : records.get(records.size() - 1);
	}
}
