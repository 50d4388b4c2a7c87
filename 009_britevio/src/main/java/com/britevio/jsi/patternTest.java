/*
 * Script command that matches a string against a pattern and, on a match, copies the pattern's
 * captured variables into the shared variables. The pattern comes from a PatternB variable, from a
 * String variable compiled through PatternB.getPattern, or from the literal first argument.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;
import com.britevio.shared.PatternB;
import com.britevio.shared.PatternMatchResult;

import java.util.List;
import java.util.Map;

public class patternTest extends stringAbstract implements ICommand {

	public Object run(Object input, Map<String, Object> variables, int line,
			List<String> lines) {

		return test(input, variables, true);
	}

	/**
	 * The positive flag lets patternTestNot reuse the same matching and invert only the returned
	 * result; the side effects do not change.
	 */
	@SuppressWarnings("unchecked")
	protected boolean test(Object input, Map<String, Object> variables,
			boolean positive) {

		boolean isOK = false;
		String arr[] = StrUtils.processQuoted("" + input, ",");
		if (arr.length >= 2) {
			try {
				PatternB pattern = null;

				String ptrn = StrUtils
						.removeQuotes(arr[0]);
				// A variable of any other type leaves the pattern null, and the resulting message
				// goes to _ERROR.
				if (variables.containsKey(ptrn)) {

					Object varVal = variables.get(ptrn);

					if (varVal instanceof PatternB) {

						pattern = ((PatternB) varVal);
					} else if (varVal instanceof String) {

						pattern = PatternB.getPattern((String) varVal);
					}
				} else {
					pattern = PatternB.getPattern(ptrn);
				}

				if (pattern == null) {
					throw new RuntimeException("null PatternB object.");
				}

				String toMatchString = StrUtils
						.removeQuotes(arr[1]);
				
				// After quote removal, text that names a variable is still replaced by that
				// variable's value.
				String testStr = resolveStr(variables,toMatchString);
				
				PatternMatchResult res = pattern.matchesR(testStr);
				isOK = res.isMatch();
				if (isOK) {
					
					variables.putAll(res.getVariableMap());
				}

			} catch (RuntimeException e) {

				variables.put("_ERROR", e.getMessage());
				if (Run.trace)e.printStackTrace();
			}

		} else {
			variables.put("_ERROR",
					"ERROR: Invalid paremeters to the method patternTest");
		}

		return positive ? isOK : !isOK;
	}

}
