/*
 * Returns the entry of a map variable for a key that is the value of the variable named by the
 * second argument, or that argument unquoted if no such variable exists. Otherwise returns null.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.util.List;
import java.util.Map;

/**
 *<pre>
 * Gets item by name from map
 * </pre>
 */
public class mapGet implements ICommand {

	@Override
	public Object run(Object input, Map<String, Object> variable, int line, List<String> lines) {
		
		String arr[] = StrUtils.processQuoted( ""+input , ",");
		
		if(arr.length==2){
			
			Object mapInstance =variable.get(arr[0]);
			Object nameInstance = variable.get(arr[1]);
			
			if(nameInstance==null){
				nameInstance = StrUtils.removeQuotes( arr[1] );
			}
			
			if(mapInstance instanceof Map m){
				return m.get( nameInstance );
			}
			
		}
		
		return null;
		
	}

}
