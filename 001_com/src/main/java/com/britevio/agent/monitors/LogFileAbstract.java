/*
 * Finds the most recently modified file that matches a path whose file-name part may contain '*'
 * wildcards. A missing directory, or a path that is not a directory, is reported through
 * m_submitter as "File(s) not found" with severity "major", and so is a missing match when isInit
 * is set. Subclasses supply m_monitorName and m_submitter. Without a submitter, no message is
 * sent.
 */
package com.britevio.agent.monitors;

import com.britevio.ext.IMessage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class LogFileAbstract {

	public static final String LOG_FILE_MONITOR = "LogFileMonitor";

	protected String m_monitorName = null;
	protected IMessage m_submitter;
	
	public File getActualFile(String filemask, boolean isInit) {
		File newest = null;
		// The path splits at the last '/' or '\'. For example, "logs/app*.log" gives dir "logs"
		// and mask "app*.log". A mask with neither separator is looked up in the current
		// directory.
		int lastBackslash = filemask.lastIndexOf('\\');
		int lastSlash = filemask.lastIndexOf('/');
		int max = Math.max(lastBackslash, lastSlash);
		String dir = ".";
		String fileMask = filemask;
		if (max != -1) {
			dir = filemask.substring(0, max);
			fileMask = filemask.substring(max + 1);
		}
		dir += File.separator;
		File dirF = new File(dir);
		if (!dirF.exists()) {
			if (m_submitter != null) {
				m_submitter.sendMessage(null, m_monitorName, LOG_FILE_MONITOR,
						filemask, "File(s) not found", "major",
						new HashMap());
			}
		} else if (!dirF.isDirectory()) {
			if (m_submitter != null) {
				m_submitter.sendMessage(null, m_monitorName, LOG_FILE_MONITOR,
						filemask, "File(s) not found", "major",
						new HashMap());
			}
		} else {
			// Turn the wildcard mask into a regex, quoting the literal parts
			String[] maskParts = fileMask.split("\\Q*\\E", -1);
			// The -1 limit keeps trailing empty parts, so a trailing '*' still adds ".*". For
			// example, "app*.log" gives "\Qapp\E.*\Q.log\E", while a mask with no '*' is quoted as
			// a whole. Matching is case-insensitive and must cover the whole name.
			String regex = "";
			if (maskParts.length == 1) {
				regex = Pattern.quote(fileMask);
			} else {
				for (int i = 0; i < maskParts.length; i++) {
					regex += "\\Q" + maskParts[i] + "\\E";
					if (i < maskParts.length - 1) {
						regex += ".*";
					}
				}
			}
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			File[] files = dirF.listFiles();
			// Starting at 0 means a match whose lastModified is 0 is never chosen. When two files
			// have the same time, the first one listed wins.
			long maxModified = 0;
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				String name = file.getName();
				Matcher matcher = pattern.matcher(name);
				if (matcher.matches()) {
					long modified = file.lastModified();
					if (modified > maxModified) {
						maxModified = modified;
						newest = file;
					}
				}
			}
			if (newest == null) {
				// When isInit is false, a missing match returns null without any message.
				if (isInit) {
					String dirC = dir;
					try {
						dirC = dirF.getCanonicalPath();
					} catch (IOException e) {
					}
					if (m_submitter != null) {
						m_submitter.sendMessage(null, m_monitorName,
								LOG_FILE_MONITOR, filemask,
								"File(s) not found", "major",
								new HashMap());
					}
				}
			}
		}
		// Null when the directory is missing, is not a directory, or holds no match.
		return newest;
	}

	

}
