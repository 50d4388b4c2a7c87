/*
 * Script command that returns a substring of the resolved first argument, taking one or two
 * integer index arguments; any other argument count returns the input unchanged.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.util.List;
import java.util.Map;

public class stringSubstring extends stringAbstract implements ICommand {

	public Object run(Object input, Map<String, Object> variables, int line,
			List<String> lines) {

		String arr[] = StrUtils.processQuoted("" + input, ",");
		String first = resolveStr(variables, arr[0]);
		
		if (arr.length == 2) {
			int index = Integer.parseInt(arr[1]);
			return first.substring(index);
		}
		if (arr.length == 3) {
			
			int index = Integer.parseInt(arr[1]);
			int index2 = Integer.parseInt(arr[2]);
			// Example: s=hello with 1,3 gives el.
			return first.substring(index,index2);
		}

		return input;
	}
}
