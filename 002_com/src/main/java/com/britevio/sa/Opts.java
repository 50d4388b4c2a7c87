/*
 * Serializes a string map into a flat string in which every key and value is preceded by its
 * length as six zero-padded digits, and parses that form back into a HashMap. A null value is
 * written as empty, so it comes back as "".
 */
package com.britevio.sa;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Opts {

	public static String DEDUPL_KEYONLY = "T2";
	public static String INSTRUCTION_ACTION = "T3";
	public static String AUTOACTION_START_ON_DUPLICATE = "AASonDUPL";
	
	public static String toString(Map<String,String> opts) {
		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<String, String>> it = opts.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, String> en = it.next();
			String key = en.getKey();
			addPart(sb, key);
			String value = en.getValue();
			if (null == value) value = "";
			addPart(sb, value);
		}
		return sb.toString();
	}
	
	public static StringBuilder toString(StringBuilder appendToMe, Map<String,String> opts) {
		Iterator<Map.Entry<String, String>> it = opts.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, String> en = it.next();
			String key = en.getKey();
			addPart(appendToMe, key);
			String value = en.getValue();
			if (null == value) value = "";
			addPart(appendToMe, value);
		}
		return appendToMe;
	}
	
	// writes the length as six zero-padded digits followed by the text
	private static void addPart(StringBuilder sb, String key) {
		int lk = key.length();
		String lks = ""+lk;
		for (int i = lks.length(); i < 6; i++) {
			lks = "0" + lks;			
		}
		sb.append(lks).append(key);
	}
	
	/**
	 * Example: "000002T2000001x" parses to T2→x. Input of six characters or fewer, including the
	 * empty string, yields an empty map. A null input or malformed text ends parsing silently,
	 * keeping the pairs read before the failure.
	 */
	public static HashMap<String,String> getFromString(String optsAsString) {
		HashMap<String,String> m = new HashMap<>();
		try {
			if (optsAsString.length() > 6) {
				int pointer = 0;
				String keyL = null;
				while(pointer < optsAsString.length()) {
					keyL = optsAsString.substring(pointer, pointer+6);
					int len = Integer.parseInt(keyL);
					pointer+=6;
					String key = optsAsString.substring(pointer, pointer+len);
					pointer+=len;
					String valueL = optsAsString.substring(pointer, pointer+6);
					int lenV = Integer.parseInt(valueL);
					pointer+=6;
					String value = optsAsString.substring(pointer, pointer+lenV);
					pointer+=lenV;
					m.put(key, value);
				}
			}
		} catch (Throwable e) {
		}
		return m;
	}
	
}
