/*
 * Returns the JVM system property named by the input with its surrounding quotes removed, or null
 * when that property is not set.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.util.List;
import java.util.Map;

/**
 *<pre>
 * Gets system property
 * </pre>
 */
public class jenv implements ICommand {

	@Override
	public Object run(Object input, Map<String, Object> variable, int line, List<String> lines) {
		
		String name = ""+input;
		
		name = StrUtils.removeQuotes(name);
		
		return System.getProperty(name);
		
	}

}
