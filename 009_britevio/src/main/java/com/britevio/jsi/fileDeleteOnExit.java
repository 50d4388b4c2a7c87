/*
 * Marks the unquoted input path for deletion when the JVM exits normally, and returns true whether
 * or not the file exists.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class fileDeleteOnExit  implements ICommand{
	public Object run(Object arr,  Map<String,Object> variable, int line,  List<String> lines ) {
		
			try{
				File f = new File(StrUtils.removeQuotes(arr+""));
				f.deleteOnExit();				
			}catch (Exception e) {
				 e.printStackTrace();
			}
			return true;
		}
}
