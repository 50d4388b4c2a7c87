/*
 * Accepts any file whose name starts with the prefix and ends with the suffix, whatever its age;
 * passing null keeps the default empty prefix or ".log" suffix.
 */
package com.britevio.log;

import java.io.File;
import java.io.FileFilter;

public class LogFileFilterAll implements FileFilter{

	String m_prefix = "";
	String m_suffix = ".log";
	
	public LogFileFilterAll(String prefix, String suffix){
		if (prefix!=null)
			m_prefix = prefix;
		if (suffix!=null)
			m_suffix = suffix;
	}
	
	@Override
	public boolean accept(File pathname) {
		String name = pathname.getName();
		if (name.startsWith(m_prefix) && name.endsWith(m_suffix))
			return true;
		else
			return false;
	}
}
