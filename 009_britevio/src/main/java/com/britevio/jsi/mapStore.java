/*
 * Script command that writes a Map variable to a properties file, returning true on success and
 * putting any failure message in _ERROR.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class mapStore implements ICommand {

	@SuppressWarnings({ "unchecked" })
	public Object run(Object input, Map<String, Object> variables, int line,
			List<String> lines) {
		
		boolean isOK = false;
		String arr[] = StrUtils.processQuoted("" + input, ",");
		if (arr.length == 2) {
			
			File f = new File(StrUtils.removeQuotes("" + arr[1]));
			
			Properties props = new Properties();
			Object value = variables.get(StrUtils.removeQuotes("" + arr[0]));
			// If the variable is missing or is not a Map, an empty properties file is still
			// written.
			if(value instanceof Map){
			
				props.putAll((Map<Object,Object>)value);
			}				
			
			try (FileOutputStream fos = new FileOutputStream(f)){
			
				// Properties.store needs String keys and values; other types fail here and the
				// message ends up in _ERROR.
				props.store(fos, "");
				isOK = true;
				
			} catch (Throwable e) {
				
				if(Run.trace)e.printStackTrace();
				variables.put("_ERROR", e.getMessage());
			}
		}
		
		return isOK;
	}
}
