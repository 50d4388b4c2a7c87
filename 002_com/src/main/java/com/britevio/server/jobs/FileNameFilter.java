package com.britevio.server.jobs;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Basic FilenameFilter class Filters are classes that determine how and what
 * files will be listed
 * 
 */
public class FileNameFilter implements FilenameFilter {

	Pattern m_pat = null;

	public FileNameFilter(String regexp) {
		m_pat = Pattern.compile(regexp);
	}

	// this method should return true if the file should be included, or false if
	// it should not. the method is passed a File object and the name String of
	// the file so either may be used as needed.
	public boolean accept(File dir, String name) {
		// matches() requires the whole name to fit the pattern. A pattern "log" accepts "log" but
		// not "app.log".
		Matcher m = m_pat.matcher(name);
		return m.matches();
	}

}
