/*
 * Logs each element of the list variable named by the whole input on its own line through
 * RTLogger. A missing or non-list variable logs nothing, and the result is always null.
 */
package com.britevio.jsi;

import com.britevio.boom.RTLogger;

import java.util.List;
import java.util.Map;

/**
 *<pre>
 * Prints the list to the output log
 */
public class listPrint implements ICommand {

	@Override
	public Object run(Object input, Map<String, Object> variables, int line, List<String> lines) {
		
		String name = ""+input;
		Object value = variables.get(name);
		
		if(value instanceof List<?> l){
			for (Object objectToLog : l) {
				RTLogger.println(""+objectToLog);
			}
		}
		return null;
	}

}
