/*
 * For input "file, regex", removes from an existing file every line the regex matches in full. It
 * reads through fileLoad.read and rewrites the file with the lines that remain.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class fileDeleteLine  implements ICommand{

	@SuppressWarnings("unchecked")
	public Object run(Object input,  Map<String,Object> variables, int line,  List<String> lines ) {
		String[] arr = StrUtils.processQuoted(input+"",",");
		File	file = new File(StrUtils.removeQuotes( arr[0]));
		String	searchPattern = StrUtils.removeQuotes( arr[1]);
		 
		boolean isOK = true;
		try {
			if(file.exists())
			{
				fileLoad fl = new fileLoad();
				List<String> strl = fl.read(file,variables);
				List<String> result  = new ArrayList<>();
				// A missing or empty file is left untouched and true is returned; an unreadable one
				// returns false, with the read error in _ERROR.
				if(strl==null) return false;
				if(strl.isEmpty()) return  isOK;
				Pattern p = Pattern.compile(searchPattern);
				
				for(String ln:strl){
					Matcher m = p.matcher(ln);
					// matches() needs the whole line to fit: with "#.*", "# note" is removed but
					// "a # note" stays.
					if(!m.matches()){
						result.add(ln);
					}
						
				}
				// The file is truncated and rewritten with the platform line separator after each
				// kept line; a bad regex or a write error prints the trace and returns false.
				try(FileWriter fw = new FileWriter(file);
			    	BufferedWriter bw = new BufferedWriter(fw))
				{
					for(String ln:result){
							bw.write(ln);					    	
					    	bw.newLine();
				    }					
			    }
			}
		} catch (Throwable e) {
			isOK = false;
			e.printStackTrace();
		}
		
		return isOK;
	}
}
