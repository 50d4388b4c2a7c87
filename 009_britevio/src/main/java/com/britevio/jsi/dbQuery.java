/*
 * Runs a query for input "props, query" and returns the rows from DB.query as a list of maps, or
 * null with _ERROR set when building the DB or querying fails.
 */
package com.britevio.jsi;

import com.britevio.boom.DB;
import com.britevio.boom.StrUtils;

import java.util.List;
import java.util.Map;

public class dbQuery implements ICommand{

	@SuppressWarnings("unchecked")
	public Object run(Object input,  Map<String,Object> variables, int line,  List<String> lines ) {
		List<Map<String,Object>> list = null;
		String[] arr = StrUtils.processQuoted(input+"",",");		
		String props = arr[0]; 
		props = StrUtils.removeQuotes(props);
		String  query = arr[1];
		query = StrUtils.removeQuotes(query); 
		
		try {
			DB db = new DB(props);
			list = db.query(query);
		}catch (Throwable e) {
			if(Run.trace) e.printStackTrace();
			variables.put("_ERROR", e.getMessage());
		}
		
		
		return list;
	}
}
