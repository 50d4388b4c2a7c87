package com.dalsano.dbmpi;

/**
 * Command line switches of Executor and CreateConfigFile, filled by CliArgsParser: each public
 * field is the switch of the same name, e.g. "-jdbc url".
 */
public class CliSwitches {

	// JDBC url, user, password and driver class
	public String jdbc;
	public String u;
	public String p;
	public String d;
	// sql script file, encrypted config file, plain sql
	public String f;
	public String cfg;
	public String sql;
	// SELECT, UPDATE, INSERT or DELETE
	public String m;
	// the script file is one statement
	public boolean s;
	// query timeout in seconds
	public int t;
	// key=value pairs replacing {key} in the sql
	public String[] a;

	public String getSql() {
		return sql;
	}
}
