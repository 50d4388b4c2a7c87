/*
 * Accepts files that match the prefix and suffix (empty and ".log" when null is passed) and were
 * last modified more than seven days before now.
 */
package com.britevio.boom.snmp;

import java.io.File;
import java.io.FileFilter;

public class LogFileFilter implements FileFilter{
	public static final long sevendays = 7 * 24*3600 * 1000L; 

	String m_prefix = "";
	String m_suffix = ".log";
	
	public LogFileFilter(String prefix, String suffix){
		if (prefix!=null)
			m_prefix = prefix;
		if (suffix!=null)
			m_suffix = suffix;
	}
	
	@Override
	public boolean accept(File pathname) {
		boolean isOldLogFile = false;
		
		if (pathname.getName().startsWith(m_prefix) && pathname.getName().endsWith(m_suffix))
			if (pathname.lastModified() < System.currentTimeMillis() - sevendays)
				isOldLogFile = true;
		
		return isOldLogFile;
	}
}
