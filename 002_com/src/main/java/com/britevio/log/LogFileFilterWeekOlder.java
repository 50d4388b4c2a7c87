/*
 * Selects ".log" files whose name starts with the given prefix and that were last modified more
 * than seven days before accept is called.
 */
package com.britevio.log;

import java.io.File;
import java.io.FileFilter;

public class LogFileFilterWeekOlder implements FileFilter {
	/**
	 * 7 × 24 × 3600 = 604,800 s, and multiplying by 1000L gives 604,800,000 ms as a long.
	 */
	public static final long sevendays = 7 * 24*3600 * 1000L; 
	
	private String m_prefix = null;
	
	public LogFileFilterWeekOlder(String prefix){
		m_prefix = prefix;
	}
	
	@Override
	public boolean accept(File pathname) {
		boolean isOldLogFile = false;
		
		if (pathname.getName().startsWith(m_prefix) && pathname.getName().endsWith(".log"))
			if (pathname.lastModified() < System.currentTimeMillis() - sevendays)
				isOldLogFile = true;
		
		return isOldLogFile;
	}

}
