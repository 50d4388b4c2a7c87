/*
 * Builds a DB from the unquoted input and returns its isOnline result, after also running USE on
 * its default catalog.
 */
package com.britevio.jsi;

import com.britevio.boom.DB;
import com.britevio.boom.StrUtils;

import java.util.List;
import java.util.Map;

public class dbCheckOnline implements ICommand{

	public Object run(Object input,  Map<String,Object> variables, int line,  List<String> lines ) {
		boolean online =  false;
		String props = input+""; 
		props = StrUtils.removeQuotes(props);
		try {
			DB db = new DB(props);
			online = db.isOnline();
			// A failing USE still leaves the result true but sets _ERROR.
			db.execute("USE "+db.getDefaultCatalog());
		} catch (Throwable e) {
			if(Run.trace) e.printStackTrace();
			variables.put("_ERROR", e.getMessage());
		}
		return online;
	}
}
