package com.britevio.jsi;

import java.util.List;
import java.util.Map;

/**
 *<pre>
 * Returns the size of the list, 0 if it is not a list
 */
public class listSize implements ICommand {

	@Override
	public Object run(Object input, Map<String, Object> variable, int line, List<String> lines) {
		// A missing variable or a non-list value both yield 0.
		String name = ""+input;
		Object value = variable.get(name);
		
		if(value instanceof List<?> l){
			return l.size();
		}
		return 0;
	}

}
