/*
 * Script command that puts a key/value pair into a Map stored in the shared variables, returning
 * that map, or null when there are not three arguments or the first is not a Map.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.util.List;
import java.util.Map;

public class mapPut implements ICommand {

	@SuppressWarnings({ "unchecked" })
	public Object run(Object input, Map<String, Object> variables, int line,
			List<String> lines) {
			
		String arr[] = StrUtils.processQuoted("" + input, ",");
		Map m = null;
		if (arr.length == 3) {
			
			Object mapInstance = variables.get(arr[0]);
			Object nameInstance = variables.get(arr[1]);
			// Key and value are looked up as variable names first; a missing or null-valued
			// variable falls back to the literal text.
			if(nameInstance == null) nameInstance = StrUtils.removeQuotes(arr[1]);
			Object valueInstance = variables.get(arr[2]);
			if(valueInstance == null) valueInstance = StrUtils.removeQuotes(arr[2]);
			
			if(mapInstance instanceof Map){

				m = (Map)mapInstance;
				m.put(nameInstance, valueInstance);
			}
		}
		
		return m;
	}
}
