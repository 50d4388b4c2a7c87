/*
 * Holds shared string constants: the managed entity type names, the star wildcard, three separator
 * characters, and property names such as capacity, freespace and committed.
 */
package com.britevio.esxi.types;

public class Constants {

	public final static String HOST_SYSTEM = "HostSystem";
	
	public final static String VIRTUAL_MACHINE = "VirtualMachine";
	
	public final static String STAR = "*";
	
	/**
	 * OBJECT_DELIM, DELIMITER and ASSIGN are three different single characters, ':', ';' and '=',
	 * so text split on one of them is never split on the others.
	 */
	public final static String OBJECT_DELIM = ":";
	
	public final static String DELIMITER = ";";  
	public final static String ASSIGN = "=";

	public final static String COMMITTED = "committed";
	public final static String UNSHARED = "unshared";
	public final static String MULTIPLE_HOST_ACCESS = "multipleHostAccess";
	
	public final static String URL = "url";
	public final static String CAPACITY = "capacity";
	public final static String UNCOMMITED = "uncommited";
	public final static String FREESPACE = "freespace";
	public final static String TYPE = "type";
	public final static String NAME = "name"; 
	
}
