/*
 * Prints each key=value pair of the map variable named by the single argument to standard output
 * rather than the RTLogger log, in the map's iteration order. It always returns null and prints
 * nothing for other input.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *<pre>
 * Prints map keys and values
 *</pre>
 */
public class mapPrint implements ICommand {

	@Override
	public Object run(Object input, Map<String, Object> variable, int line, List<String> lines) {
	
		String arr[] = StrUtils.processQuoted( ""+input , ",");
		
		if(arr.length==1){
			
			Object mapInstance =variable.get(arr[0]);
			
			if(mapInstance instanceof Map m){
				
				for (Iterator iterator = m.keySet().iterator(); iterator.hasNext();) {
					
					Object key =  iterator.next();
					
					System.out.println( key+"="+m.get(key));					
					
				}
				
				
			}
			
		}
		
		return null;
		
	}

}
