/*
 * Describes one field by its character length and parse type, plus a spare type used when the
 * parse type is changeable; equality and hash use only length and parse type.
 */
package com.calrovia.ble.broadcast.parse;

/**
 * 数据解析器-单个数据解析结构
 * 
 */
public class SingleDataStructure implements DataStructure {

	/**
	 * 长度系数 （常量）
	 */
	public static final long LENGTH_MUTIPLE = 7;

	/**
	 * 解析类型系数 （常量）
	 */
	public static final long PARSE_TYPE_MUTIPLE = 19;

	private int length = 0;

	private int parseType = 0;
	
	private int spareType = 0;

	private long initCode = 0;

	/**
	 * Leaves length at 0, which ParsePattern.addStructure ignores.
	 */
	public SingleDataStructure() {
		super();
	}
	
	public SingleDataStructure(int pLength, int pParseType) {
		super();
		length = pLength;
		parseType = pParseType;
		
		initCode = computeInitCode(length, parseType);
	}

	public int getLength() {
		return length;
	}

	public int getParseType() {
		return parseType;
	}

	
	
	/**
	 * @return the spareType
	 */
	public int getSpareType() {
		return spareType;
	}

	/**
	 * @param spareType the spareType to set
	 */
	public void setSpareType(int spareType) {
		this.spareType = spareType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + length;
		result = prime * result + parseType;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SingleDataStructure other = (SingleDataStructure) obj;
		if (length != other.length)
			return false;
		if (parseType != other.parseType)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "DataStructureSingle [length=" + length + ", parseType="
				+ parseType + ", spareType=" + spareType + ", initCode=" + initCode + "]";
	}

	/**
	 * Sums the squares of len*7 and parseType*19, negated for a negative length, which counts as
	 * 1. Length 4 and type 2 give 784 + 1444 = 2228, and length -1 with type 0 gives -49.
	 */
	public static long computeInitCode(int len, int parseType) {
		long sign = 1;

		if (len < 0) {
			len = 1;
			sign = -1;
		}

		long mutipleLength = len * LENGTH_MUTIPLE;
		mutipleLength *= mutipleLength;

		long mutipleParseType = parseType * PARSE_TYPE_MUTIPLE;
		mutipleParseType *= mutipleParseType;

		return sign * (mutipleLength + mutipleParseType);
	}
}
