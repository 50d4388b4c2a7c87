/*
 * Script command that returns the resolved argument, a variable's value or literal text, in lower
 * case.
 */
package com.britevio.jsi;

import java.util.List;
import java.util.Map;

public class stringToLowerCase extends stringAbstract implements ICommand {

	public Object run(Object input, Map<String, Object> variables, int line,
			List<String> lines) {

		String first = resolveStr(variables, (String) input);
		return first.toLowerCase();
	}
}
