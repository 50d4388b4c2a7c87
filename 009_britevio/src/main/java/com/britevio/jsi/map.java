/*
 * Creates a map. A blank string gives an empty HashMap, any other string is taken as a file path
 * whose properties are loaded when it exists, and non-string input gives an empty Hashtable.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 *<pre>
 * Creates a map; a given file path is loaded as properties
 *</pre>
 */
public class map implements ICommand {

	@Override
	public Object run(Object arr, Map<String, Object> variable, int line, List<String> lines) {
		
		if(arr instanceof String strInput){
			if(strInput.trim().isEmpty())
				return new HashMap();
			
			File f = new File(StrUtils.removeQuotes(""+arr));
			Properties props = new Properties();
			
			if(f.exists()){
				
				// Load errors are ignored, so an unreadable file yields an empty or partly filled
				// Properties.
				try(FileInputStream fis = new FileInputStream(f)) {
					props.load(fis);
				} catch (Exception e) {
					
				}
				
			}
				
			return props;
		}else{
			return new Hashtable<>();
		}
			
	}

}
