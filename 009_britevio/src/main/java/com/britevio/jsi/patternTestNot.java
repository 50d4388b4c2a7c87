/*
 * Script command that runs patternTest's matching and returns the negated result.
 */
package com.britevio.jsi;

import java.util.List;
import java.util.Map;

public class patternTestNot extends patternTest {

	public Object run(Object input, Map<String, Object> variables, int line, List<String> lines) {
		
		return test(input,variables,false);
	}

}
