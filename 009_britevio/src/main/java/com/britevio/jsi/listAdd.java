/*
 * Appends the value resolved from the second argument to the list variable named by the first,
 * adding elements one by one when the value is itself a list. Returns that list, or null on a
 * wrong argument count or a non-list variable.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.util.List;
import java.util.Map;

/**
 * Add to the list item or list
 */
public class listAdd extends stringAbstract implements ICommand {

	@Override
	public Object run(Object input, Map<String, Object> variable, int line, List<String> lines) {
		
		String arr[] = StrUtils.processQuoted( ""+input , ",");
		
		List l = null;
		
		if(arr.length==2){
			
			Object listInstance =variable.get(StrUtils.removeQuotes( arr[0] ));
			Object valueInstance = resolveStr(variable, arr[1]);
			
			if(listInstance instanceof List){
				l = (List) listInstance;
				if(valueInstance instanceof List){
					l.addAll((List)valueInstance);
				}else{
					l.add(valueInstance);
				}
				
				
			}	
			
		}
		return l;
	}

}
