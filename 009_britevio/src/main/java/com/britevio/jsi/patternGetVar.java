/*
 * Script command that reads a named value from a PatternB held in the shared variables, returning
 * it, or null on failure.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;
import com.britevio.shared.PatternB;

import java.util.List;
import java.util.Map;

public class patternGetVar implements ICommand {

	public Object run(Object input, Map<String, Object> variables, int line,
			List<String> lines) {

		String value = null;
		String arr[] = StrUtils.processQuoted("" + input, ",");
		if (arr.length == 2) {
			try {
				PatternB pattern = (PatternB) variables.get(StrUtils
						.removeQuotes(arr[0]));
				// A missing pattern, or a variable that is not a PatternB, raises an exception
				// whose message is put in _ERROR.
				if(pattern == null)throw new RuntimeException("PatternB object is null");				
				value = pattern.getValue(StrUtils
						.removeQuotes(arr[1]));
			} catch (Throwable e) {

				if(Run.trace)e.printStackTrace();
				variables.put("_ERROR", e.getMessage());
			}

		}

		return value;
	}
}
