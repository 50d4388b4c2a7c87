/*
 * Script command that removes a key from a Map held in the shared variables and returns the
 * removed value, or null.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.util.List;
import java.util.Map;

public class mapRemove implements ICommand {

	@SuppressWarnings({ "rawtypes" })
	public Object run(Object input, Map<String, Object> variables, int line,
			List<String> lines) {

		String arr[] = StrUtils.processQuoted("" + input, ",");
		if (arr.length == 2) {
			
			Object mapInstance = variables.get(arr[0]);
			Object nameInstance = variables.get(arr[1]);
			// An argument that names no variable is used as the literal key.
			if(nameInstance == null) nameInstance = StrUtils.removeQuotes(arr[1]);
			
			if(mapInstance instanceof Map){
				
				Map m = (Map)mapInstance;
				return m.remove(nameInstance);
			}
		}
		return null;
	}
}
