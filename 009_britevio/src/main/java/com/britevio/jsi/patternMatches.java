/*
 * Script command that tests a literal string against a PatternB held in the shared variables and
 * returns the boolean result.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;
import com.britevio.shared.PatternB;

import java.util.List;
import java.util.Map;

public class patternMatches implements ICommand {

	public Object run(Object input, Map<String, Object> variables, int line,
			List<String> lines) {

		boolean isOK = false;
		String arr[] = StrUtils.processQuoted("" + input, ",");
		if (arr.length == 2) {
			try {
				PatternB pattern = (PatternB) variables.get(StrUtils
						.removeQuotes(arr[0]));
				// A missing or wrongly typed pattern variable makes the result false and leaves
				// the exception message in _ERROR.
				if(pattern == null)throw new RuntimeException("null PatternB object.");				
				isOK = pattern.matches(StrUtils
						.removeQuotes(arr[1]));
			} catch (Throwable e) {

				if(Run.trace)e.printStackTrace();
				variables.put("_ERROR", e.getMessage());
			}
		}
		
		return isOK;
	}
}
