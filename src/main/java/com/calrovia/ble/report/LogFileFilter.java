/*
 * Accepts files whose names LogFileUtil recognizes as log names, and also any name starting with
 * "LSBLE-".
 */
package com.calrovia.ble.report;

import java.io.File;
import java.io.FileFilter;

final class LogFileFilter implements FileFilter{
    @Override
    public boolean accept(File file) {
    	boolean accept = LogFileUtil.isLogFileName(file.getName());
    	if(!accept)
    	{
    		accept = (file.getName().indexOf("LSBLE-")==0);
    	}
        return accept;
    }
}
