package com.britevio.jsi;

import com.britevio.boom.RTLogger;
import com.britevio.boom.StrUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The input is "file, linePattern, variable[, checkPattern]". The variable's value, a String or a
 * List, goes after the first matching line.
 */
public class fileInsert implements ICommand{

	@SuppressWarnings("unchecked")
	public Object run(Object input,  Map<String,Object> variables, int line,  List<String> lines ) {
		String[] arr = StrUtils.processQuoted(input+"",",");
		File	file = new File(StrUtils.removeQuotes( arr[0]));
		String	search = StrUtils.removeQuotes( arr[1]);
		String 	var = StrUtils.removeQuotes( arr[2]);
		Object	obj = variables.get(var);
		String 	checkIfExist =  null;
		if(arr.length>3)  checkIfExist =  StrUtils.removeQuotes( arr[3]);
		boolean isOK = true;
		try {
			if(file.exists())
			{
				fileLoad fl = new fileLoad();
				List<String> strl = fl.read(file,variables);
				// An unreadable file returns false, with the read error in _ERROR.
				if(strl==null) return false;
				// If any line fully matches checkPattern, the file is left alone. This keeps
				// repeated runs from inserting twice.
				if(checkIfExist!=null) {
					Pattern pch = Pattern.compile(checkIfExist);
					for(int i  = 0; i<strl.size();i++){
						Matcher m = pch.matcher(""+strl.get(i));
						if(m.matches()){
							RTLogger.println("File is up to date.");
							return true;							
						}
					}
					
				}
				
				String ln;
				// An empty file is not rewritten, and true is returned.
				if(strl.isEmpty()) return  isOK;
				Pattern p = Pattern.compile(search);
				Matcher m;
				for(int i = 0;i<strl.size();i++){
					ln = strl.get(i);
					m = p.matcher(ln);
					// Only the first fully matching line gets the insert; the break stops the
					// scan.
					if(m.matches()){
						if(obj instanceof String){
							strl.add(i+1, (String) obj);
						}else if(obj instanceof List){
							List<String> toinsert=(List<String>)obj;
							// Inserting in reverse at i+1 keeps the list order: [a,b] after line 3
							// ends up as lines 4 and 5, a then b.
							for(int j = toinsert.size()-1; j>=0;j--){
								strl.add(i+1, toinsert.get(j));
							}
							
						}
						break;						
					}
						
				}
				// The file is rewritten even when no line matched or the value was neither type.
				try(FileWriter fw = new FileWriter(file);
			    	BufferedWriter bw = new BufferedWriter(fw)) 
				{
					for(String lineToWrite:strl){
					    	
							bw.write(lineToWrite+StrUtils.NEW_LINE);
				    }
				}
				RTLogger.println("File has been updated.");
			
			}
		} catch (Throwable e) {
			isOK = false;
			variables.put("_ERROR",e.getMessage());
			if(Run.trace)e.printStackTrace();
		}
		return isOK;
	}
}
