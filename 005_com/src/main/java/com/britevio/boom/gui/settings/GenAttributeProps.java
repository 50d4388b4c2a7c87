/*
 * Static tables for general attributes: the supported data types, currently only "boolean", and a
 * default map per attribute name holding LABEL, TYPE and VALUE entries. GenAttribute checks types
 * against _dataTypes, and defaultValuesExist and getDefaultValues look up defaults by the GEN_
 * name constants.
 */
package com.britevio.boom.gui.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenAttributeProps {

	public static String LABEL = "LABEL";
	public static String VALUE = "VALUE";
	public static String TYPE = "TYPE";
	
	public static String GEN_SHOW_UI_TIME = "GEN_SHOW_UI_TIME";
	public static String GEN_SHOW_LOADINDI_PROGRESSBAR = "GEN_SHOW_LOADINDI_PROGRESSBAR";

	public static String TYPE_BOOLEAN = "boolean";
	/**
	 * Lower-case type names that GenAttribute accepts.
	 */
	public static List<String> _dataTypes = new ArrayList<String>();

	static{
		// Static initializers run in textual order, so TYPE_BOOLEAN is already set here.
		_dataTypes.add(TYPE_BOOLEAN);
	}
	
	public static Map<String,String> _genShowUITime = null;
	public static Map<String,String> _genShowLoadIndiProgressBar = null;
	
	static{
		
		_genShowUITime = new HashMap<String,String>();
		_genShowUITime.put(LABEL,"Show UI Time");
		_genShowUITime.put(TYPE,TYPE_BOOLEAN);
		// Both attributes default to enabled.
		_genShowUITime.put(VALUE,"true");
		
		_genShowLoadIndiProgressBar = new HashMap<String,String>();
		_genShowLoadIndiProgressBar.put(LABEL,"Show Progressbar for loading Indications");
		_genShowLoadIndiProgressBar.put(TYPE,TYPE_BOOLEAN);
		_genShowLoadIndiProgressBar.put(VALUE,"true");
	}
	
	// SUPPORTED ATTRIBUTES (NAME)
	public static Map<String,Map<String,String>> m_general_attributes = null;
	
	static{
		// Values are the maps above, shared rather than copied, so changes made through
		// getDefaultValues alter the defaults for every caller.
		m_general_attributes = new HashMap<String,Map<String,String>>();
		m_general_attributes.put(GEN_SHOW_UI_TIME, _genShowUITime);
		m_general_attributes.put(GEN_SHOW_LOADINDI_PROGRESSBAR, _genShowLoadIndiProgressBar);
	}

	public static boolean defaultValuesExist(String name) {
		return m_general_attributes.containsKey(name);
	}

	/**
	 * Returns null for unknown names; defaultValuesExist checks first.
	 */
	public static Map<String, String> getDefaultValues(String name){
		return m_general_attributes.get(name);
	}
}
