/*
 * Ordered group of field structures with a running total length; each add records the member's
 * start offset within the group under its insertion index.
 */
package com.calrovia.ble.broadcast.parse;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据组合类型定义结构
 * 
 */
public class StructureList implements DataStructure {
	
	private int count = 0;

	private int repeatCount = 0;

	private int totalLength = 0;

	private List structures;

	private SparseIntArray offsets;

	public StructureList() {
		super();
		structures = new ArrayList();
		offsets = new SparseIntArray();
	}

	public void add(DataStructure structure) {
		structures.add(structure);
		offsets.append(count++, totalLength);
		// Every member must be a SingleDataStructure, or this cast throws ClassCastException.
		totalLength += ((SingleDataStructure) structure).getLength();
	}

	/**
	 * @return the repeatCount
	 */
	public int getRepeatCount() {
		return repeatCount;
	}

	/**
	 * @param repeatCount the repeatCount to set
	 */
	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	/**
	 * @return the totalLength
	 */
	public int getTotalLength() {
		return totalLength;
	}

	/**
	 * @return the structures
	 */
	public List getStructures() {
		return structures;
	}

	/**
	 * Emptiness is judged by total length, so members of length 0 would leave the list counted as
	 * empty.
	 */
	public boolean isEmpty() {
		return totalLength == 0;
	}

}
