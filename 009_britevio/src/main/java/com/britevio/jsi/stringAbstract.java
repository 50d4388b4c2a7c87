/*
 * Base class that gives string commands a way to resolve an argument to either a variable's value
 * or literal text.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.util.Map;

public class stringAbstract {

	protected String resolveStr(Map<String, Object> variables, String first) {
		
		// Example: name with name=Bob gives Bob; a null value gives "null"; text containing a
		// double quote always goes through removeQuotes.
		if (!(first.indexOf('\"') == -1 && variables.containsKey(first))) {
			
			first = StrUtils.removeQuotes(first);
		}else {
		
			Object v = variables.get(first);
			first = "" + v;
		}
		
		return first;
	}
}
