/*
 * One tag-length-value command of a reminder, keyed like "A2[1]" by tag and part. Commands order
 * by data size alone, which formatKReminders uses to pack the largest first.
 */
package com.calrovia.ble.bean.kchiing;

import com.calrovia.ble.sleep.ByteFormatter;

public class KReminderCommand implements Comparable<KReminderCommand>
{

	/**
	 * 命令索引 [cmd][index]
	 */
	private String key;

	/**
	 * 命令长度
	 */
	private int size;

	/**
	 * 命令数据
	 */
	private byte[] data;

	public KReminderCommand(String key, byte[] data)
	{
		this.key = key;
		this.data = data;
		// size is taken from data once here; setData does not update it, and ordering uses size.
		if (data != null)
		{
			this.size = data.length;
		}
	}

	@Override
	public int compareTo(KReminderCommand another)
	{
		if (this.size < another.size)
		{
			return -1;
		}
		else if (this.size == another.size)
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}

	public byte[] getData()
	{
		return data;
	}

	public String getKey()
	{
		return key;
	}

	public int getSize()
	{
		return size;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	@Override
	public String toString()
	{
		return "KReminderCommand [key=" + key + ", data=" + ByteFormatter.toHexString(data) + ", size=" + size + "]";
	}

	
}
