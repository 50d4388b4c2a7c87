/*
 * Script command that writes its argument to standard output without a trailing newline and
 * returns true.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.util.List;
import java.util.Map;

public class print implements ICommand {

	public Object run(Object input, Map<String, Object> variables, int line,
			List<String> lines) {

		System.out.print( StrUtils.removeQuotes("" + input));
		return true;
	}
}
