/*
 * Orders log files newest first by start times parsed from their file names, and when two start
 * times are equal, the higher file index sorts first.
 */
package com.calrovia.ble.report;

import java.io.File;
import java.util.Comparator;

final class LogFileComparator implements Comparator{
    /**
     * For example, start times 100 and 200 return 1, so the file from 200 comes before the file
     * from 100.
     */
    public int compareLogFiles(File lhs, File rhs) {
    	long lhsStartTime = LogFileUtil.parseStartTime(lhs.getName());
    	long rhsStartTime = LogFileUtil.parseStartTime(rhs.getName());
    	if(lhsStartTime == rhsStartTime)
    	{
    		int lhsIndex = LogFileUtil.parseFileIndex(lhs.getName());
    		int rhsIndex = LogFileUtil.parseFileIndex(rhs.getName());
    		if(lhsIndex<rhsIndex)
    		{
    			return 1;
    		}else if(lhsIndex==rhsIndex)
    		{
    			return 0;
    		}
    		return -1;
    	}else
    	{
    		if(lhsStartTime<rhsStartTime)
    		{
    			return 1;
    		}else if(lhsStartTime==rhsStartTime)
    		{
    			return 0;
    		}
    		return -1;
    	}
    }
	@Override
	public int compare(Object lhs, Object rhs) {
		// Elements are cast without a check, so anything that is not a File throws
		// ClassCastException.
		return compareLogFiles((File)lhs,(File)rhs);
	}
}
