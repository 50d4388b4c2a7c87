package com.britevio.shared.utils;

import java.io.File;

/**
 * Accepts the files whose name starts with the given prefix.
 */
public class FileFilterPrefix implements java.io.FileFilter {

	private final String m_prefix;

	public FileFilterPrefix(String prefix) {
		m_prefix = prefix;
	}

	@Override
	public boolean accept(File f) {
		return f.getName().startsWith(m_prefix);
	}
}
