/*
 * Ignores all arguments and returns a fresh empty ArrayList that a script can store and fill.
 */
package com.britevio.jsi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *<pre>
 * Makes an empty list
 */
public class list implements ICommand {

	@Override
	public Object run(Object arr, Map<String, Object> variable, int line, List<String> lines) {
		return new ArrayList<>();
	}

}
