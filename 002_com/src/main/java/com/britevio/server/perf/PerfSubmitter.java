/*
 * Keeps a file-backed set of perf class names whose data is dropped, and builds the quoted SQL
 * used to store perf data. The set is loaded from the file at construction. It can be replaced as
 * a whole, which also rewrites the file, or edited in memory only. submitValues checks the set,
 * quotes the class name for Oracle or MySQL and passes the row to the database layer.
 * getCreateTableSQL and getAlterTableSQL build the DDL used when a perf table is missing or lacks
 * columns.
 */
package com.britevio.server.perf;

import com.britevio.log.RTLogger;
import com.britevio.sa.perf.DDFField;
import com.britevio.sa.perf.DDFTable;
import com.britevio.server.ServerEngine;
import com.britevio.server.db.DB;
import com.britevio.shared.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;

public class PerfSubmitter {

	File ignoreFile = new File("srv/etc/ignorePerfClasses.dat");
	private ConcurrentSkipListSet<String> m_ignorePerfClasses = new ConcurrentSkipListSet<String>();

	/**
	 * A missing file is created empty rather than read. A create or read failure is only logged
	 * and leaves the set empty.
	 */
	public PerfSubmitter() {
		try {
			if (!ignoreFile.exists())
				ignoreFile.createNewFile();
			else
				reloadIgnorePerfClasses();
		} catch (IOException e) {
			RTLogger.print(1, "Failed to load ignored perf classes from " + ignoreFile.getPath(), e);
		}
	}

	public void reloadIgnorePerfClasses() throws IOException {
		List<String> classes = FileUtils.readFileAsList(this.ignoreFile);
		_setIgnorePerfClasses(classes);
	}

	/**
	 * Adding first and then retaining only the given names makes the set equal the list without an
	 * empty moment in between. Concurrent isPerfClassIgnored calls keep seeing names that are in
	 * both the old and new lists, and duplicates in the list collapse.
	 */
	private void _setIgnorePerfClasses(List<String> perfClassNames) {
		m_ignorePerfClasses.addAll(perfClassNames);
		m_ignorePerfClasses.retainAll(perfClassNames);
	}

	public void setIgnorePerfClasses(List<String> perfClassNames) {
		// Sorts the caller's list in place so the file is written in order. The in-memory set is
		// updated even if the write fails.
		Collections.sort(perfClassNames);

		_setIgnorePerfClasses(perfClassNames);
		try {
			FileUtils.writeFileAsList(this.ignoreFile, perfClassNames);
		} catch (IOException e) {
			RTLogger.print(1, "Failed to save ignored perf classes to " + ignoreFile.getPath(), e);
		}
	}

	/**
	 * Changes only the in-memory set; the file is rewritten only by setIgnorePerfClasses.
	 */
	public void addIgnorePerfClass(String className) {
		m_ignorePerfClasses.add(className);
	}

	public void removeIgnorePerfClass(String className) {
		m_ignorePerfClasses.remove(className);
	}

	public void clearIgnorePerfClasses() {
		m_ignorePerfClasses.clear();
	}

	public boolean isPerfClassIgnored(String className) {
		return m_ignorePerfClasses.contains(className);
	}

	/**
	 * Returns the live set, so changes a caller makes to it affect filtering directly.
	 */
	public ConcurrentSkipListSet<String> getPerfClassesIgnored() {
		return m_ignorePerfClasses;
	}

	/**
	 * Submit values to the database unless the perf class is ignored.
	 */
	public void submitValues(long time, String fields, String className, String[] values) {

		// The ignore check uses the class name as passed, before it is upper-cased.
		if (m_ignorePerfClasses.contains(className))
			return;

		DB db = ServerEngine.getInstance().getDB();
		className = className.toUpperCase(); 
		// Embedded quote characters are doubled so the name stays one identifier; for example, a"b
		// becomes "A""B" for Oracle and `A"B` for MySQL.
		if (db.m_isOraclePERF)
			className = "\"" + className.replace("\"", "\"\"") + "\"";
		else
			className = "`" + className.replace("`", "``") + "`";
		
		try
		{
			db.insertPerfData(time, fields, db.getPerfDBname(), className, values);
		}
		catch (SQLException e)
		{
			RTLogger.print(3, "Failed to insert perf data for " + className, e);
		}
	}

	public static String getAlterTableSQL(String fieldSubmitted, String className, boolean isOracle,
	        List<DDFField> existingFields) {
		// alter table perf.`MEM` add `_TIME` BIGINT DEFAULT NULL, add PctFree DOUBLE DEFAULT NULL;
		fieldSubmitted = DDFTable.normalizeFields(fieldSubmitted, isOracle);

		String[] arr = fieldSubmitted.split(",");
		StringBuffer alter = new StringBuffer();
		alter.append("ALTER TABLE ").append(ServerEngine.getInstance().getDB().getPerfDBname()).append('.');
		// A name that already starts with a double quote or a backtick is used unchanged, which is
		// how names quoted by submitValues pass through.
		if ((className.length() != 0) && className.charAt(0) == '"' || className.length() != 0 && className.charAt(0) == '`')
			alter.append(className).append(' ');
		else if (isOracle)
			alter.append('"').append(className.replace("\"", "\"\"")).append("\" ");
		else
			alter.append('`').append(className.replace("`", "``")).append("` ");

		// A null list aborts with an unchecked exception, after the prefix has been built.
		if (existingFields == null)
			throw new RuntimeException("Alter table failed. No existing fields found.");

		boolean isFirst = true;
		for (int i = 0; i < arr.length; i++) {
			// The column name is the first whitespace-separated token of each definition, so
			// "PctFree DOUBLE DEFAULT NULL" gives PctFree.
			String submittedField = arr[i].trim().split("\\s+")[0];
			if (!existingFields.contains(new DDFField(submittedField, 0))) {
				// MySQL needs ADD before every column, while Oracle takes one ADD with a
				// parenthesized list. For new columns a and b this gives "ADD a, ADD b" against
				// "ADD (a, b)". If no column is new, the statement has no ADD clause.
				if (!isOracle) {
					if (isFirst) {
						isFirst = false;
						alter.append("ADD ").append(arr[i]);
					} else
						alter.append(", ADD ").append(arr[i]);
				} else if (isFirst) {
					isFirst = false;
					alter.append("ADD (").append(arr[i]);
				} else
					alter.append(", ").append(arr[i]);
			}
		}

		if (isOracle)
			alter.append(')');

		return alter.toString();
	}

	public static String getCreateTableSQL(String fieldSubmitted, String className, boolean isOracle) {

		StringBuffer sbSql = new StringBuffer();
		sbSql.append("CREATE TABLE ").append(ServerEngine.getInstance().getDB().getPerfDBname()).append('.');
		// Uses the same quoting rule as getAlterTableSQL, so an already quoted name is not quoted
		// twice.
		if ((className.length() != 0) && className.charAt(0) == '"' || className.length() != 0 && className.charAt(0) == '`')
			sbSql.append(className).append(" (");
		else if (isOracle)
			sbSql.append('"').append(className.replace("\"", "\"\"")).append("\" (");
		else
			sbSql.append('`').append(className.replace("`", "``")).append("` (");

		fieldSubmitted = DDFTable.normalizeFields(fieldSubmitted, isOracle);
		sbSql.append(fieldSubmitted);
		sbSql.append(')');

		// MySQL tables get an explicit charset
		if (!isOracle)
			sbSql.append(" DEFAULT CHARSET=utf8");

		return sbSql.toString();
	}

}
