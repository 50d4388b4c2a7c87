/*
 * Script command that replaces every occurrence of the second resolved argument inside the first
 * with the third, returning false unless exactly three arguments are given.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.util.List;
import java.util.Map;

public class stringReplace extends stringAbstract implements ICommand {

	public Object run(Object input, Map<String, Object> variables, int line,
			List<String> lines) {

		String arr[] = StrUtils.processQuoted("" + input, ",");
		if (arr.length == 3) {
			
			String target = resolveStr(variables, arr[0]);
			String search = resolveStr(variables, arr[1]);
			String replacement = resolveStr(variables, arr[2]);
			return target.replace(search,replacement);		
		}

		return false;
	}
}
