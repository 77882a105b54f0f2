/*
 * Builds the layout that DataParser reads: keyed fields with character offsets, plus one repeated
 * group. Calls must run in order: fixed fields through addStructure, then beginLoop or
 * beginLoopDefinition, then the group's members, then beginLoopBody, then the fields after the
 * group. Fixed and trailing fields advance a running offset while group members do not, so
 * getOffset adds the group's repeated length to trailing fields. The flags loopStarted and
 * inLoopBody select which collection addStructure fills.
 */
package com.calrovia.ble.broadcast.parse;

import java.util.List;

/**
 * 解析器-结构模板
 * 
 */
public class ParsePattern {
	/**
	 * 自动解析至末尾位置
	 */
	public static final int LOOP_TIMES_TO_END_OF_PATTERN = -1;
	
	/**
	 * 循环解析类型 常量
	 */
	public static final int LOOPER_PARSE_TYPE_UPZIPPING = -10;
	public static final int LOOPER_PARSE_TYPE_NORMAL = 10;

	/**
	 * 固定数据域集合
	 */
	private StructureMap fixedStructures = null;
	
	/**
	 * 循环数据域定义集合
	 */
	private StructureMap loopStructures = null;
	
	/**
	 * 循环组
	 */
	private StructureList loopGroup = null;
	
	/**
	 * 循环解析类型
	 */
	private int parseType = LOOPER_PARSE_TYPE_NORMAL;
	
	/**
	 * 数据域偏移量
	 */
	private int offset = 0;
	
	/**
	 * 循环段起始位置
	 */
	private int loopStart = 0;
	
	/**
	 * 循环段长度
	 */
	private int loopLength = 0;
	
	/**
	 * 是否开始循环定义
	 */
	private boolean loopStarted = false;
	
	/**
	 * 是否开始循环计算
	 */
	private boolean inLoopBody = false;
	
	/**
	 * 构造函数..
	 */
	public ParsePattern() {
		fixedStructures = new StructureMap();
		loopStructures = new StructureMap();
		loopGroup = new StructureList();
	}

	/**
	 * 向集合中添加一项元素
	 * 
	 * @param key
	 *            参数的键
	 * @param ds
	 *            参数的结构数据信息
	 */
	public ParsePattern addStructure(String key, SingleDataStructure ds) {
		// Null or non-positive-length structures are ignored, so a read-to-end field cannot be
		// registered here; a duplicate key keeps its first definition.
		if (ds == null || ds.getLength() <= 0)
			return this;
		
		if(loopStarted && !inLoopBody){
			if(loopGroup.isEmpty()){
				// loopStart is the running offset when the first group member arrives, which is
				// the total length of the fixed fields.
				loopStart = offset;
			}
			// Group members have no key and do not advance offset, so trailing fields are stored
			// right after the fixed fields until getOffset adds loopLength.
			loopGroup.add(ds);
		}else if(!loopStarted && !inLoopBody){
			if(fixedStructures.hasKey(key))
				return this;
			fixedStructures.put(key, ds, offset);
			offset += ds.getLength();
		}else if(!loopStarted && inLoopBody){
			if(loopStructures.hasKey(key))
				return this;
			loopStructures.put(key, ds, offset);
			offset += ds.getLength();
		}
		
		return this;
	}
	
	/**
	 * 开始循环定义，在创建集合的结构和定义数据域后调用才能生效
	 * 
	 * @param repeatCount 重复次数，<br/>
	 * 			大于{@link #LOOP_TIMES_TO_END_OF_PATTERN} 时按 0 处理 <br/>
	 * 			（省掉{@link #beginLoopDefinition()} 和 {@link #setRepeatCount(int)} <br/>
	 * 			两个方法的调用）
	 * @return
	 */
	public ParsePattern beginLoop( int repeatCount){
		// Has no effect once the group has members, since isEmpty checks the group's total length.
		if(loopGroup.isEmpty()){
			if (repeatCount > LOOP_TIMES_TO_END_OF_PATTERN)
				repeatCount = 0;
			loopGroup.setRepeatCount(repeatCount);
			loopStarted = true;
			inLoopBody = false;
		}
		return this;
	}

	/**
	 * 开始循环定义，在创建集合的结构和定义数据域后调用才能生效
	 * 
	 * @return
	 */
	public ParsePattern beginLoopDefinition() {
		if (loopGroup.isEmpty()) {
			loopStarted = true;
			inLoopBody = false;
		}
		return this;
	}
	
	/**
	 * 开始循环计算，在调用{@link #beginLoopDefinition()}后，并且结束定义后调用才能生效
	 * @return
	 */
	public ParsePattern beginLoopBody(){
		loopStarted = false;
		inLoopBody = true;
		
		// Recomputed here because setRepeatCount may run before any members exist, while the group
		// length is still 0; with a count of -1, loopLength stays 0.
		if (loopGroup.getRepeatCount() > LOOP_TIMES_TO_END_OF_PATTERN)
			loopLength = loopGroup.getTotalLength() * loopGroup.getRepeatCount();
		
		return this;
	}
	
	/**
	 * 设置循环重复次数，在调用{@link #beginLoopDefinition()}后，开始定义前调用才能生效
	 * @param count
	 * @return
	 */
	public boolean setRepeatCount(int count){
		loopGroup.setRepeatCount(count);
		
		// A count of -1 or less leaves loopLength untouched; both paths return true.
		if(count <= LOOP_TIMES_TO_END_OF_PATTERN)
			return true;
		
		loopLength = loopGroup.getTotalLength() * count;
		
		return true;
	}
	
	/**
	 * 获取单次循环组的总长度
	 * @return
	 */
	public int getTotalLength(){
		return loopGroup.getTotalLength();
	}
	
	/**
	 * get
	 * 
	 * @param key
	 * @return 若获取不到指定元素，则返回 null
	 */
	public SingleDataStructure getStructure(String key) {
		SingleDataStructure result = fixedStructures.getStructure(key);
		if(result == null)
			result = loopStructures.getStructure(key);
		return result;
	}
	
	/**
	 * 设置备用类型（用于值为 {@link DataParser#PARSE_TYPE_CHANGABLE} 时
	 * @param spareType
	 */
	public ParsePattern setSpareType(String key, int spareType){
		SingleDataStructure result = fixedStructures.getStructure(key);
		if(result == null)
			result = loopStructures.getStructure(key);
		if(result != null)
			result.setSpareType(spareType);
		return this;
	}

	public int getOffset(String key) {
		// Returns -1 for an unknown key. With fixed fields totalling 8 characters and a
		// 6-character group repeated 3 times, loopLength is 18, so a trailing field stored at 8 is
		// reported at 26.
		int result = -1;
		if(fixedStructures.hasKey(key))
			result = fixedStructures.getOffset(key);
		else if(loopStructures.hasKey(key))
			result = loopStructures.getOffset(key) + loopLength;
		
		return result;
	}

	/**
	 * 获取结构列表
	 * 
	 * @return
	 */
	public List getStructures() {
		// Returns the group's own list, so changes to it alter the pattern.
		return loopGroup.getStructures();
	}

	/**
	 * 获取循环重复次数
	 * @return
	 */
	public int getRepeatCount() {
		return loopGroup.getRepeatCount();
	}

	/**
	 * 获取循环计算开始位置
	 * @return
	 */
	public int getLoopStart() {
		return loopStart;
	}

	/**
	 * 获取循环解析类型
	 * @return
	 */
	public int getParseType() {
		return parseType;
	}

	/**
	 * 设置循环解析类型
	 * @param pParseType
	 */
	public void setParseType(int pParseType) {
		this.parseType = pParseType;
	}

}
