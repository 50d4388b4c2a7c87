package com.britevio.shared.utils;

import java.io.File;

/**
 * Accepts the files whose name ends with the given suffix, e.g. ".jar".
 */
public class FileFilter implements java.io.FileFilter {

	private final String m_suffix;

	public FileFilter(String suffix) {
		m_suffix = suffix;
	}

	@Override
	public boolean accept(File f) {
		return f.getName().endsWith(m_suffix);
	}
}
