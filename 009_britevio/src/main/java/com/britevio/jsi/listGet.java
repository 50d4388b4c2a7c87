/*
 * Takes a list variable name and an index and returns the element at that index, or null on a
 * wrong argument count or a non-list variable. A non-numeric index throws NumberFormatException.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.util.List;
import java.util.Map;

/**
 *<pre>
 * arr, index
 *</pre>
 *
 */
public class listGet implements ICommand {

	@Override
	public Object run(Object input, Map<String, Object> variable, int line, List<String> lines) {
		
		String arr[] = StrUtils.processQuoted( ""+input , ",");
		
		Object res = null;
		if(arr.length==2){
			
			Object value = variable.get(arr[0]);
			
			if(value instanceof List l){
				int pos = Integer.parseInt( (arr[1].trim()) );
				res = l.get(pos);
			}
			
		}
		return res;
		
	}

}
