package com.britevio.sa;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Each key and value is its length as six zero-padded digits followed by the text. For example,
 * key "T2" with value "x" gives "000002T2000001x".
 */
public class Opts {
	public static String DEDUPL_KEYONLY = "T2";
	public static String INSTRUCTION_ACTION = "T3";
	public static String AUTOACTION_START_ON_DUPLICATE = "AASonDUPL";
	public static String toString(Map<String, String> opts) {
		StringBuilder sb = new StringBuilder();

		Iterator<Map.Entry<String, String>> it = opts.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> en = it.next();

			String key = en.getKey();
			addPart(sb, key);
			String value = en.getValue();
			// Null values are written as empty strings, so they read back as "" rather than null.
			if (value == null) {
				value = "";
			}
			addPart(sb, value);
		}
		return sb.toString();
	}

	public static StringBuilder toString(StringBuilder appendToMe, Map<String, String> opts) {
		Iterator<Map.Entry<String, String>> it = opts.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> en = it.next();

			String key = en.getKey();
			addPart(appendToMe, key);
			String value = en.getValue();
			if (value == null) {
				value = "";
			}
			addPart(appendToMe, value);
		}
		return appendToMe;
	}

	private static void addPart(StringBuilder sb, String key) {
		int lk = key.length();
		String lks = "" + lk;
		// Lengths above 999999 give more than six digits, which getFromString cannot read back.
		for (int i = lks.length(); i < 6; i++) {
			lks = "0" + lks;
		}
		sb.append(lks).append(key);
	}

	public static HashMap<String, String> getFromString(String optsAsString) {
		/* each key and value is prefixed by its length as 6 digits */
		HashMap<String, String> m = new HashMap<String, String>();
		try {
			// Input of six characters or fewer gives an empty map. Malformed input stops parsing
			// with the entries read so far, and a repeated key keeps its last value.
			if (optsAsString.length() > 6) {
				int pointer = 0;
				String keyL = null;
				while (pointer < optsAsString.length()) {
					// get key as str
					keyL = optsAsString.substring(pointer, pointer + 6);
					// get key len
					int len = Integer.parseInt(keyL);
					// jump to next pos, after len
					pointer += 6;
					// get key value from pos
					String key = optsAsString.substring(pointer, pointer + len);
					// jump after key
					pointer += len;

					// VALUE
					// ----------------
					// get value as str
					String valueL = optsAsString.substring(pointer, pointer + 6);
					// get value len
					int lenV = Integer.parseInt(valueL);
					// jump to next pos, after len of value
					pointer += 6;
					// get value from pos
					String value = optsAsString.substring(pointer, pointer + lenV);
					// jump after value
					pointer += lenV;
					m.put(key, value);
				}
			}
		} catch (Throwable e) {
		}

		return m;
	}

}
