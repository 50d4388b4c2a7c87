/*
 * Script command that returns the length of the resolved argument string.
 */
package com.britevio.jsi;

import java.util.List;
import java.util.Map;

public class stringLength extends stringAbstract implements ICommand {

	public Object run(Object input, Map<String, Object> variables, int line,
			List<String> lines) {

		String str = resolveStr(variables, (String) input);
		// A null variable and the literal text null both count as length 0.
		if(str.equals("null"))return 0;
		return str.length();
	}
}
