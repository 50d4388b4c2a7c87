/*
 * Script command that reports whether the first resolved argument ends with the second, returning
 * false unless exactly two arguments are given.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.util.List;
import java.util.Map;

public class stringEndsWith extends stringAbstract implements ICommand {

	public Object run(Object input, Map<String, Object> variables, int line,
			List<String> lines) {

		String arr[] = StrUtils.processQuoted("" + input, ",");
		if (arr.length == 2) {
			
			String first = resolveStr(variables, arr[0]);
			String second = resolveStr(variables, arr[1]);
			// Example: s=hello with "llo" gives true.
			return first.endsWith(second);
		}

		return false;
	}
}
