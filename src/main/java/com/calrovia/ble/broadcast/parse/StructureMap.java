/*
 * Maps keys to field structures and their character offsets in two parallel maps.
 */
package com.calrovia.ble.broadcast.parse;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据组合类型定义结构
 * 
 */
public class StructureMap implements DataStructure {

	private Map structureByKey = new HashMap();

	private Map offsetByKey = new HashMap();

	public void put(String key, SingleDataStructure value, int offset) {
		if (value == null)
			return;
		structureByKey.put(key, value);
		// A repeated key overwrites both entries.
		offsetByKey.put(key, offset);
	}

	public SingleDataStructure getStructure(String key) {
		return (SingleDataStructure) structureByKey.get(key);
	}

	public int getOffset(String key) {
		// Unboxing a missing key throws NullPointerException, so callers check hasKey first.
		return (Integer) offsetByKey.get(key);
	}

	public boolean hasKey(String key) {
		return structureByKey.containsKey(key);
	}

}
