/*
 * For input "file, name", appends the value of the variable called name to an existing file: a
 * List gives one line per element, and anything else gives one line of its string form.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;

public class fileAppend implements ICommand{

	@SuppressWarnings("unchecked")
	public Object run(Object input,  Map<String,Object> variables, int line,  List<String> lines ) {
		String[] arr = StrUtils.processQuoted(input+"",",");
		File	file = new File(StrUtils.removeQuotes( arr[0]));
		Object	append = variables.get(StrUtils.removeQuotes( arr[1]));
		boolean isOK = true;
		try {
			// A missing file is not created; nothing is written and the result stays true.
			if(file.exists())
			{

					try(FileWriter fw = new FileWriter(file, true);
					    	BufferedWriter bw = new BufferedWriter(fw))
				    	{
				    	if(append instanceof List ) {
				    		for (Object ln:( List<Object>) append) {
				    			bw.write(ln+"");
				    			bw.newLine();
				    		}
				    	}else {
				    		// An unset variable appends the text null.
				    		bw.write(append+"");
				    		bw.newLine();				    		
				    	}				    	
				    	isOK = true;
				    }
			}
		} catch (Throwable e) {
			isOK = false;
			e.printStackTrace();
		}
		
		
		return isOK;
	}
}
