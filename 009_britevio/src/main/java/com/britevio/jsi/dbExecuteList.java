/*
 * Runs the statements held in a List variable, named by the second argument, one by one on a
 * single DB and logs each. Listed drop errors are skipped, and any other error asks the user
 * whether to go on.
 */
package com.britevio.jsi;

import com.britevio.boom.DB;
import com.britevio.boom.RTLogger;
import com.britevio.boom.StrUtils;

import java.util.List;
import java.util.Map;

public class dbExecuteList implements ICommand{
	private static final String BOOMDB = "BOOMDB";

	@SuppressWarnings("unchecked")
	public Object run(Object input,  Map<String,Object> variables, int line,  List<String> lines ) {
		int res = 0;
		variables.put("_ERROR","");
		String[] arr = StrUtils.processQuoted(input+"",",");		
		String props = arr[0]; 
		props = StrUtils.removeQuotes(props);
		// arr[1] is a variable name, not SQL; if that variable is unset, the loop's
		// NullPointerException is caught and stored in _ERROR.
		List<String> queries =  (List<String>)variables.get(arr[1]); 
	    
		try {
			DB db = new DB(props);
			for(String query : queries) {
				if(query.trim().length()==0) continue;
				if(variables.get(BOOMDB)!=null) {
					
					// When BOOMDB is set, schema prefixes written as `BOOM`. or "BOOM". are
					// renamed; with BOOMDB = X, `BOOM`.T becomes `X`.T.
					query = query.replace("`BOOM`.","`"+variables.get(BOOMDB)+"`.");
					query = query.replace("\"BOOM\".","\""+variables.get(BOOMDB)+"\".");
					
				}
				RTLogger.println(query);
				  try {
				db.execute(query);
				  } catch(Exception e) {
					  if(e.getMessage()!=null && (e.getMessage().contains("ORA-01418")||e.getMessage().contains("ORA-00942"))) {
						  RTLogger.println("Ignore error on drop query for unexisting object: "+e.getMessage());
					  }else {
						  RTLogger.println(e.getMessage());
						  askUserYNC au =  new askUserYNC();
						  Integer resync = (Integer)au.run("Continue , Y", variables, line, lines);
						  // 0 continues, 2 exits the program, anything else stops the list
						  if(resync.intValue()!=0) {
							  // Returning 1 ends the list early; a full run returns 0, since res
							  // is never changed.
							  if(resync.intValue()!=2) return 1;
							  System.exit(0);
						  }
					  }
				  }
				RTLogger.println("done.");
			}	
		}catch (Throwable e) {
			if(Run.trace)e.printStackTrace();
			variables.put("_ERROR", e.getMessage());
		}

		return res;
	}
}
