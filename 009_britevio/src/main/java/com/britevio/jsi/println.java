/*
 * Script command that logs its argument as one line through RTLogger and returns true.
 */
package com.britevio.jsi;

import com.britevio.boom.RTLogger;
import com.britevio.boom.StrUtils;

import java.util.List;
import java.util.Map;

public class println implements ICommand {

	public Object run(Object input, Map<String, Object> variables, int line,
			List<String> lines) {

		// Literal backslash-n sequences become real newlines.
		RTLogger.println(StrUtils.removeQuotes("" + input).replace("\\n", "\n"));
		return true;
	}
}
