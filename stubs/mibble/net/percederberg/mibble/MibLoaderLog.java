/*
 * Stand-in for Mibble's net.percederberg.mibble.MibLoaderLog (Mibble is not served by any package
 * registry): only what the console calls.
 */
package net.percederberg.mibble;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The errors and warnings of a load.
 */
public class MibLoaderLog
{
	private List<LogEntry> m_entries = new ArrayList<LogEntry>();

	public Iterator entries()
	{
		return m_entries.iterator();
	}

	void add(int type, File file, int line, int column, String message)
	{
		if (file != null)
			message = file.getName() + ": " + message;
		m_entries.add(new LogEntry(type, line, column, message));
	}

	void addError(File file, int line, int column, String message)
	{
		add(LogEntry.ERROR, file, line, column, message);
	}

	int errorCount()
	{
		int count = 0;
		for (LogEntry e : m_entries)
		{
			if (e.getType() != LogEntry.WARNING)
				count++;
		}
		return count;
	}

	/**
	 * One message, with its position in the MIB file.
	 */
	public static class LogEntry
	{
		public static final int INTERNAL_ERROR = 1;
		public static final int ERROR = 2;
		public static final int WARNING = 3;

		private int m_type;
		private int m_line;
		private int m_column;
		private String m_message;

		LogEntry(int type, int line, int column, String message)
		{
			m_type = type;
			m_line = line;
			m_column = column;
			m_message = message;
		}

		public int getType()
		{
			return m_type;
		}

		public int getLineNumber()
		{
			return m_line;
		}

		public int getColumnNumber()
		{
			return m_column;
		}

		public String getMessage()
		{
			return m_message;
		}
	}
}
