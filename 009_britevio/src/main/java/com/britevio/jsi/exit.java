/*
 * Ends the JVM with status 0, ignoring the input and the variables.
 */
package com.britevio.jsi;

import java.util.List;
import java.util.Map;

public class exit  implements ICommand{

	public Object run(Object input,  Map<String,Object> variables, int line,  List<String> lines ) {
		System.exit(0);
		return null;
	}
	
}
