/*
 * Reads a SQL script from the unquoted path, after substituting variables into it, and returns its
 * statements split on semicolons by StrUtils.processQuoted. Comments are dropped while the lines
 * are gathered into one buffer, blank statements are left out, and a read failure returns null
 * with _ERROR set.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class fileLoadSQL implements ICommand{
	public Object run(Object filePath,  Map<String,Object> variables, int line,  List<String> lines ) {
		
			File f = new File(StrUtils.replaceOptVars(StrUtils.removeQuotes(filePath+""),variables));
			List<String> list = new ArrayList<String>();		
			try(FileReader fr = new FileReader(f);
		    	BufferedReader br = new BufferedReader(fr))
		    {
		    	String lineF = null;
		    	StringBuilder sb = new StringBuilder();
		    	boolean isCommentsStarted = false;
		    	int commentStart;
		    	int commentEnd;
		    	while((lineF = br.readLine())!=null){
		    		commentStart = lineF.indexOf("/*");
		    		commentEnd = lineF.indexOf("*/");
		    		// Lines starting with a dash or "REM " are dropped before the block-comment
		    		// state is checked, so such a line never ends a block comment.
		    		if(lineF.trim().startsWith("-")||lineF.trim().startsWith("REM ")){
		    			continue;
		    		}		    		
					if(isCommentsStarted) {
						if(commentEnd == -1 ) {continue;}
						if(commentEnd < lineF.length()-2) {
							lineF = lineF.substring(commentEnd+2);
							sb.append(lineF).append("\n");
						}
						isCommentsStarted = false;
					}else {
						
						if(commentStart == -1 ) {
							sb.append(lineF).append("\n");
							continue;
						}else if (commentStart > -1){
							int tcharpos = commentStart+2;
							if(tcharpos < lineF.length() && lineF.charAt(tcharpos) =='!') { // "/*!" comments are kept
								sb.append(lineF).append("\n");
								continue;
							}
							if(commentEnd>commentStart) {//one line comments
								sb.append(lineF.substring(0,commentStart)).append(lineF.substring(commentEnd+2)).append("\n");
								continue;
							}else {// comments is started
								lineF = lineF.substring(0,commentStart);
								sb.append(lineF).append("\n");
							}
						}
						isCommentsStarted = true;
					}
	    		
		    	}
		    	String linearr[] = StrUtils.processQuoted(sb.toString(),";");
		    	for(String s:linearr){
		    		if(s==null) continue;
		    		if(!s.trim().isEmpty())list.add(s);
		    		
		    	}
			} catch (Throwable e) {
				list = null;
				if(Run.trace)e.printStackTrace();
				variables.put("_ERROR",  e.getMessage());
			}
			return list;
	}

}
