/*
 * Reads a text file into a list of its lines, without line terminators; run substitutes variables
 * into the unquoted path and then calls read.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class fileLoad  implements ICommand{
	
	public Object run(Object arr,  Map<String,Object> variables, int line,  List<String> lines ) {
		
			File f = new File(StrUtils.replaceOptVars(StrUtils.removeQuotes(arr+""),variables));
			
			return read(f,variables);			
	}
	
	/**
	 * Shared with fileDeleteLine and fileLineReplaceAll: an empty file gives an empty, modifiable
	 * list, and a read failure gives null with _ERROR set.
	 */
	List<String> read(File f, Map<String,Object> variables){
		List<String> list = new ArrayList<String>();		
		try(FileReader fr = new FileReader(f);
	    	BufferedReader br = new BufferedReader(fr))
	    {
	    	String line ;
	    	
	    	while((line = br.readLine())!=null){
	    		list.add(line);
	    	}
		
		} catch (Throwable e) {
			if(Run.trace)e.printStackTrace();
			variables.put("_ERROR",  e.getMessage());
			list = null;
		}
		return list;
	}

}
