/*
 * Returns the value of the environment variable named by the unquoted input, or null when it is
 * unset.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.util.List;
import java.util.Map;

public class env implements ICommand{

	public Object run(Object input,  Map<String,Object> variable, int line,  List<String> lines ) {
		String name = input+""; 
		name = StrUtils.removeQuotes(name);
		return System.getenv( name);
	}

}
