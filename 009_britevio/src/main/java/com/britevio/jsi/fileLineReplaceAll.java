/*
 * Edits an existing file in place for input "file, lineRegex, find, replacement". In each line
 * that lineRegex matches in full, every match of find is replaced, then the whole file is
 * rewritten. The file is read through fileLoad.read, and a missing file returns false with a
 * message in _ERROR.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class fileLineReplaceAll implements ICommand{

	@SuppressWarnings("unchecked")
	public Object run(Object input,  Map<String,Object> variables, int line,  List<String> lines ) {
		// All four parts are indexed before the try, so a shorter input throws from run.
		String[] arr = StrUtils.processQuoted(input+"",",");
		File	file = new File(StrUtils.removeQuotes( arr[0]));
		String	searchPattern = StrUtils.removeQuotes( arr[1]);
		String	inLineSearch = StrUtils.removeQuotes( arr[2]);
		String	replacement = StrUtils.removeQuotes( arr[3]);			
		boolean isOK = true;
		try {
			if(file.exists())
			{
				fileLoad fl = new fileLoad();
				List<String> strl = fl.read(file,variables);
				// An empty file is not rewritten, and true is returned; an unreadable one returns
				// false, with the read error in _ERROR.
				if(strl==null) return false;
				if(strl.isEmpty()) return  isOK;
				String ln;
				Pattern p = Pattern.compile(searchPattern);
				Matcher m;
				for(int i = 0;i<strl.size();i++){
					ln = strl.get(i);
					m = p.matcher(ln);
					if(m.matches()){
						// Variables are first substituted into the replacement, and
						// quoteReplacement makes $ and backslashes literal. With lineRegex
						// "version=.*", find "=.*" and replacement "=2", the line "version=1"
						// becomes "version=2".
						ln = ln.replaceAll(inLineSearch, Matcher.quoteReplacement(StrUtils.replaceOptVars(replacement, variables)));
						strl.set(i, ln);
					}
						
				}
				try(FileWriter fw = new FileWriter(file);
			    	BufferedWriter bw = new BufferedWriter(fw))
				{
					for(String lineToWrite:strl){
					    	
							bw.write(lineToWrite+StrUtils.NEW_LINE);
				    	
				    }
					
			    }
			}else{
				String error = "** file not found: "+file.getCanonicalPath(); 
				System.out.println(error);;
				variables.put("_ERROR",  error);
				isOK = false;
			}
		} catch (Throwable e) {
			isOK = false;
			variables.put("_ERROR",	e.getMessage());
			if(Run.trace)e.printStackTrace();
		}
		return isOK;
	}
}
