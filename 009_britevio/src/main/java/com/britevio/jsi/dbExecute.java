/*
 * Runs one SQL statement for input "props, query", logs the query, and returns the count from
 * DB.execute, or 0 with _ERROR set on failure.
 */
package com.britevio.jsi;

import com.britevio.boom.DB;
import com.britevio.boom.RTLogger;
import com.britevio.boom.StrUtils;

import java.util.List;
import java.util.Map;

public class dbExecute implements ICommand{

	public Object run(Object input,  Map<String,Object> variables, int line,  List<String> lines ) {
		int res = 0;
		variables.put("_ERROR","");
		String arr[] = new String[2];
		String s = (String)input;		
		// Only the first comma splits, so the query may itself contain commas; with no comma,
		// substring throws before the try.
		int i = s.indexOf(',');
		arr[0]=s.substring(0, i);
		arr[1]=s.substring(i+1);
		String props = arr[0]; 
		props = StrUtils.removeQuotes(props);
		String query =  arr[1]; 
		query = StrUtils.removeQuotes(query);
		try {
			DB db = new DB(props);
			RTLogger.println(query);
			res = db.execute(query);
		}catch (Throwable e) {
			if(Run.trace)e.printStackTrace();
			variables.put("_ERROR", e.getMessage());
		}

		return res;
	}
}
