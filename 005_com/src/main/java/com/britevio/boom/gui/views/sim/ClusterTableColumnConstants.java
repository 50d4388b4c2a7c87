/*
 * Fixed column indices from 0 to 12 and display names for the cluster table, shared by the label
 * provider and the sorter so that each index selects the same field in both.
 */
package com.britevio.boom.gui.views.sim;

/**
 * Definition of column IDs which are used to distinguish between the columns
 * of the cluster table.
 */
public interface ClusterTableColumnConstants {
	public static final String COL_DEFAULT_NAME = "COL_DEFAULT_NAME";
	/**
	 * Key string under which a column's index is stored; its callers are not shown here.
	 */
	public static final String COLUMN_INDEX           = "ColumnIndex";
	public static final String COUNT_COLUMN_NAME = "Count";
	public static final String GROUP_SEVERITY_COLUMN_NAME = "Severity";
	public static final String PATTERN_COLUMN_NAME = "Pattern";
	public static final String DUPLICATES_COLUMN_NAME = "Duplicates";
	public static final String DISTINCT_AGENTS_COLUMN_NAME = "Distinct Agents";
	public static final String MIN_SERVERTIME_COLUMN_NAME = "Min Server Time";
	public static final String MAX_SERVERTIME_COLUMN_NAME = "Max Server Time";
	
	public static final int COUNT_COLUMN_INDEX = 0;
	public static final int GROUP_SEVERITY_COLUMN_INDEX = 1;
	/**
	 * The six severity columns run from index 2 to 7 and stand for severity keys 0 to 5, so the
	 * key equals the index minus 2, a mapping written out in full in both the label provider and
	 * the sorter.
	 */
	public static final int SEVERITY_UNKNOWN_STR_COLUMN_INDEX = 2;
	public static final int SEVERITY_NORMAL_STR_COLUMN_INDEX = 3;
	public static final int SEVERITY_WARNING_STR_COLUMN_INDEX = 4;
	public static final int SEVERITY_MINOR_STR_COLUMN_INDEX = 5;
	public static final int SEVERITY_MAJOR_STR_COLUMN_INDEX = 6;
	public static final int SEVERITY_CRITICAL_STR_COLUMN_INDEX = 7;
	public static final int DUPLICATES_COLUMN_INDEX = 8;
	public static final int DISTINCT_AGENTS_COLUMN_INDEX = 9;
	public static final int MIN_SERVER_TIME_COLUMN_INDEX = 10;
	public static final int MAX_SERVER_TIME_COLUMN_INDEX = 11;
	/**
	 * The pattern column comes last; the sorter treats it specially, breaking its ties by size
	 * instead of by pattern.
	 */
	public static final int PATTERN_COLUMN_INDEX = 12;
}
