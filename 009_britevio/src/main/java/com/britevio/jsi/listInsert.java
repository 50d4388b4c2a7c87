/*
 * Inserts a value at the given index of a list variable, taking the value from the variable named
 * by the third argument, or from that argument unquoted when no such variable exists. A list value
 * is spliced in element by element; returns the list, or null without exactly three arguments.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.util.List;
import java.util.Map;

/**
 *<pre>
 * Insert to the list: list, index, value
 *</pre>
 *
 */
public class listInsert implements ICommand {

	@Override
	public Object run(Object input, Map<String, Object> variable, int line, List<String> lines) {
		
		String arr[] = StrUtils.processQuoted( ""+input , ",");
		
		List l = null;
		if(arr.length==3){
			
			Object listInstance =variable.get(arr[0]);
			int pos = Integer.parseInt( StrUtils.removeQuotes( arr[1]) );
			Object valueInstance = variable.get(arr[2]);
			
			if(valueInstance==null){
				valueInstance = StrUtils.removeQuotes( arr[2] );
			}
								
			l = (List) listInstance;
			if(valueInstance instanceof List){
				l.addAll( pos , (List)valueInstance);
			}else{
				l.add(pos, valueInstance);
			}
				
			
		}
		return l;
	}

}
