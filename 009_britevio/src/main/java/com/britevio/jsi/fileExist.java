/*
 * Returns whether the unquoted input path exists, as either a file or a directory.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class fileExist implements ICommand{
	public Object run(Object arr,  Map<String,Object> variable, int line,  List<String> lines ) {
			File f = new File(StrUtils.removeQuotes(arr+""));
			return f.exists();
		}
	
}
