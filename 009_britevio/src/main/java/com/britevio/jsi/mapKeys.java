/*
 * Returns a new ArrayList of the keys of the map variable named by the single argument, in the
 * map's iteration order. Returns null when there is not exactly one argument or the variable is
 * not a map.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *<pre>
 * Holds keys of the map
 *Returns ArrayList with keys
 *</pre>
 */
public class mapKeys implements ICommand {

	@Override
	public Object run(Object input, Map<String, Object> variable, int line, List<String> lines) {
		
		String[] arr = StrUtils.processQuoted( ""+input , ",");
		
		if(arr.length==1){
			
			Object mapInstance =variable.get(arr[0]);
			
			if(mapInstance instanceof Map m){
				return new ArrayList( m.keySet() );
			}
			
		}
		
		return null;
		
	}

}
